package cn.obnetix.merchant.ui.login

/**
 * 登录页 UI 状态。
 *
 * [route] 是页面下一步要进入的目标；[error] 为错误文案，null 表示无错误。
 */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val showPassword: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val route: String = "login",
)
