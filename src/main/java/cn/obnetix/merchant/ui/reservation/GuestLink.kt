package cn.obnetix.merchant.ui.reservation

/**
 * 顾客端免登录链接，含 guestToken 凭证。
 */
data class GuestLink(
    val guestId: String,
    val guestName: String,
    val guestToken: String,
    val link: String,
)
