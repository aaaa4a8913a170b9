/*
 * Holds a user's profile and derives display labels from it, falling back to fixed placeholder
 * text when a field is blank.
 */
package cn.obnetix.merchant.data

data class Profile(
    val nickname: String = "",
    val avatarUrl: String = "",
    val account: String = "",
    val role: String = "",
    val tenantId: String = "",
    val shopName: String = ""
) {
    /**
     * Known roles "owner" and "staff" get fixed labels; any other role shows as it stands, and a
     * blank one shows 未知.
     */
    val roleLabel: String get() = when (role) {
        "owner" -> "店主"
        "staff" -> "员工"
        else -> role.ifBlank { "未知" }
    }
    val accountLabel: String get() = account.ifBlank { "未绑定账号" }
    val shopLabel: String get() = shopName.ifBlank { "未设置" }
}
