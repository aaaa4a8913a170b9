package cn.obnetix.merchant.ui.config.profile

import cn.obnetix.merchant.data.Profile

/**
 * 个人信息页状态：资料 + 名称编辑 + 修改密码 + 退出。
 */
data class ProfileUiState(
    val profile: Profile? = null,
    val loaded: Boolean = false,
    val loadError: String? = null,
    /** 名称输入框内容。 */
    val nameInput: String = "",
    val saving: Boolean = false,
    val saveError: String? = null,
    val saveNotice: String? = null,
    val passwordState: ChangePasswordState = ChangePasswordState(),
    /** 是否已登出。 */
    val loggedOut: Boolean = false,
    val loginNotice: String? = null,
)
