/*
 * Holds one discount scheme read from or written to JSON, mapping snake_case keys to properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, so the scheme counts as active
 * unless the JSON says otherwise.
 */
@Serializable
data class DiscountSchemeDto(
    val id: String,
    @SerialName("tenant_id") val tenantId: String = "",
    val name: String = "",
    @SerialName("rate_bp") val rateBp: Int = 0,
    @SerialName("staff_enabled") val staffEnabled: Boolean = false,
    @SerialName("is_active") val isActive: Boolean = true,
)
