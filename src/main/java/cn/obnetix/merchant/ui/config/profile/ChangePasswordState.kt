package cn.obnetix.merchant.ui.config.profile

/** 修改密码弹窗状态。 */
data class ChangePasswordState(
    val visible: Boolean = false,
    val newPassword: String = "",
    val confirmPassword: String = "",
    val submitting: Boolean = false,
    val dialogError: String? = null,
)
