package cn.obnetix.merchant.ui.config.profile

import cn.obnetix.merchant.data.Profile

/**
 * 个人信息页状态：资料 + 名称编辑 + 修改密码 + 退出。
 */
data class ProfileUiState(
    val profile: Profile? = null,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
    /** 名称输入框内容。 */
    val nameInput: String = "",
    val saving: Boolean = false,
    val nameError: String? = null,
    val successMessage: String? = null,
    val passwordState: ChangePasswordState = ChangePasswordState(),
    /** 密码已修改（已登出）。 */
    val passwordChanged: Boolean = false,
    val logoutMessage: String? = null,
)
