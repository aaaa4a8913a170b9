/*
 * Builds a full dish image URL. Absolute http(s) links pass through unchanged, root-relative paths
 * are joined to the base URL's scheme, authority and path, and anything else gives null.
 */
package cn.obnetix.merchant.core

import java.net.URI

private const val API_VERSION_PATH = "/api/v1"

fun dishImageUrl(
    baseUrl: String,
    imageUrl: String,
): String? {
    val path = imageUrl.trim()
    if (path.isEmpty()) return null
    if (path.startsWith("https://", ignoreCase = true) || path.startsWith("http://", ignoreCase = true)) {
        return path
    }
    if (path.startsWith("//")) return null
    if (!path.startsWith("/")) return null
    val base = baseUrl.trim()
    if (base.isEmpty()) return null
    val uri = runCatching { URI(base) }.getOrNull() ?: return null
    val scheme = uri.scheme?.takeIf { it.equals("http", ignoreCase = true) || it.equals("https", ignoreCase = true) } ?: return null
    val authority = uri.rawAuthority?.takeIf { it.isNotEmpty() } ?: return null
    var root = uri.rawPath.orEmpty().trimEnd('/')
    if (root.endsWith(API_VERSION_PATH, ignoreCase = true)) {
        root = root.dropLast(API_VERSION_PATH.length)
    }
    return "$scheme://$authority$root$path"
}
