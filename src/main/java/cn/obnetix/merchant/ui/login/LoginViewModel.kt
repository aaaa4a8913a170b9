/*
 * Drives the login screen: input handlers replace one immutable LoginUiState held in a StateFlow,
 * and submit validates the input, marks loading, then resolves the login on viewModelScope. Each
 * outcome is written back as an error text plus a route string that the screen reads to navigate.
 * The screen must call onRouteHandled after acting on a non-login route, so the same navigation is
 * not repeated. A successful login with a tenant also publishes the Session through a separate
 * flow.
 */
package cn.obnetix.merchant.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.core.isSeatExpired
import cn.obnetix.merchant.core.isStoreClosed
import cn.obnetix.merchant.data.MerchantRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 登录页 ViewModel。
 *
 * 持有页面全部状态（账号、密码、回显开关、loading、错误、下一步路由），
 * 并暴露登录成功后的 [session]。
 *
 * 登录流程：
 *  1. [submit] 写入 loading → 通过 [TerminalStore] 拿终端 deviceKey（IO 线程）。
 *  2. 调 [MerchantRepository.login] 拿到统一 [ApiResult]。
 *  3. 分发：
 *     - [ApiResult.Ok]：[onLoginOk]——若 [Session.tenantId] 为空，按"还没绑门店"展示错误；
 *       否则写回 [session]，路由跳到 tables。
 *     - [ApiResult.ApiError]：用 [ErrorMapper.toUserMessage] 显示业务文案；
 *       [isStoreClosed] / [isSeatExpired] 命中时同步置 route 到状态页。
 *     - [ApiResult.Network]：用 [ErrorMapper.messageOf] 显示文案。
 *     - [ApiResult.Parse]：用 [ErrorMapper.messageOf] 显示文案。
 */
class LoginViewModel(
    private val repository: MerchantRepository,
    private val tokenStore: TokenStore,
    private val terminalStore: TerminalStore,
) : ViewModel() {

    /**
     * Every handler writes a whole new copy of this state rather than changing fields in place.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * Stays null until a login returns a non-blank tenantId, and is set back to null when the
     * tenantId is blank.
     */
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** 账号输入变更，同时清除错误。 */
    fun onUsername(value: String) {
        _state.update { it.copy(username = value, error = null) }
    }

    /** 密码输入变更，同时清除错误。 */
    fun onPassword(value: String) {
        _state.update { it.copy(password = value, error = null) }
    }

    fun onTogglePassword() {
        _state.update { it.copy(showPassword = !it.showPassword) }
    }

    /** 路由已处理后，把 route 重置回 login。 */
    fun onRouteHandled() {
        // The check skips the write when route is already login, so repeated calls do nothing.
        if (_state.value.route != "login") {
            _state.value = _state.value.copy(route = "login")
        }
    }

    /** 提交登录。loading 期间忽略重复提交。 */
    fun submit() {
        val s = _state.value
        // The loading flag is the only guard against double taps. Each result branch below sets it
        // back to false.
        if (s.loading) return
        // Only the username is trimmed and written back, e.g. "  alice " becomes "alice", and a
        // whitespace-only username counts as empty. When both fields are empty, the username
        // message wins.
        val username = s.username.trim()
        val password = s.password
        if (username.isEmpty() || password.isEmpty()) {
            _state.value = s.copy(
                username = username,
                error = if (username.isEmpty()) EMPTY_USERNAME_TEXT else EMPTY_PASSWORD_TEXT,
            )
            return
        }
        // Route is forced back to login so a leftover status route cannot trigger navigation again
        // while this attempt runs.
        _state.value = s.copy(username = username, loading = true, error = null, route = "login")
        viewModelScope.launch {
            // Only deviceKey is moved to the IO dispatcher; the repository call runs on the
            // coroutine's own dispatcher.
            val deviceId = withContext(Dispatchers.IO) { terminalStore.deviceKey() }
            val res = repository.login(username, password, deviceId)
            // Each branch copies the current state instead of s, so text typed while loading is
            // kept.
            when (res) {
                is ApiResult.Ok -> onLoginOk(res.value)
                is ApiResult.ApiError -> _state.value = _state.value.copy(
                    loading = false,
                    error = ErrorMapper.toUserMessage(res.code, res.message),
                    route = statusRouteFor(res),
                )
                is ApiResult.Network -> _state.value = _state.value.copy(
                    loading = false,
                    error = ErrorMapper.messageOf(res),
                    route = "login",
                )
                is ApiResult.Parse -> _state.value = _state.value.copy(
                    loading = false,
                    error = ErrorMapper.messageOf(res),
                    route = "login",
                )
            }
        }
    }

    private fun onLoginOk(session: Session) {
        // A whitespace-only tenantId counts as missing. The password is cleared here as well as on
        // success.
        if (session.tenantId.isBlank()) {
            // 账号还没绑定门店：清掉已保存的 token，不进入会话。
            tokenStore.clear()
            _session.value = null
            _state.value = _state.value.copy(
                password = "",
                loading = false,
                error = NO_TENANT_TEXT,
                route = "login",
            )
            return
        }
        _session.value = session
        _state.value = _state.value.copy(loading = false, password = "", error = null, route = "tables")
    }

    /**
     * The checks run in order, so an error matching both predicates routes to closed.
     */
    private fun statusRouteFor(error: ApiResult.ApiError): String = when {
        error.isStoreClosed() -> "closed"
        error.isSeatExpired() -> "seat_expired"
        else -> "login"
    }

    companion object {
        const val EMPTY_USERNAME_TEXT: String = "请输入账号"
        const val EMPTY_PASSWORD_TEXT: String = "请输入密码"
        const val NO_TENANT_TEXT: String = "该账号还没有绑定门店，请联系店主"
    }
}
