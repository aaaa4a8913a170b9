/*
 * Holds and drives the profile screen state: loading the profile, editing and saving the nickname,
 * and a change-password dialog. Every action writes to one MutableStateFlow exposed read-only as
 * state. Each network call runs in viewModelScope under a named InFlight key, which gates
 * duplicate starts, and the key is released in a finally block. Results arrive as ApiResult; Ok
 * updates the profile, while the three failure cases share one handler per action that turns the
 * result into a message through ErrorMapper.
 */
package cn.obnetix.merchant.ui.config.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val profiles: ProfileRepository,
    private val onLoggedOut: () -> Unit,
) : ViewModel() {
    /**
     * Keys are distinct per action, so a save can run during a load but the same action cannot
     * start twice while its key is held.
     */
    private val inFlight = InFlight()
    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    /**
     * Loading starts on construction, so collectors first see loaded = false.
     */
    init { load() }

    fun retry() = load()

    private fun load() {
        // When begin refuses the key, the call returns before touching state, leaving the running
        // load's state alone.
        if (!inFlight.begin("profile-load")) return
        _state.update { it.copy(loaded = false, errorMessage = null) }
        viewModelScope.launch {
            try {
                when (val r = profiles.load()) {
                    is ApiResult.Ok -> _state.update {
                        it.copy(loaded = true, profile = r.value, nameInput = r.value.nickname,
                            errorMessage = null)
                    }
                    is ApiResult.ApiError -> failLoad(r)
                    is ApiResult.Network -> failLoad(r)
                    is ApiResult.Parse -> failLoad(r)
                }
            } finally { inFlight.end("profile-load") }
        }
    }

    /**
     * Sets loaded back to true with a null profile, so the screen leaves its loading state and
     * shows errorMessage instead.
     */
    private fun failLoad(r: ApiResult<*>) =
        _state.update { it.copy(loaded = true, profile = null, nameInput = "",
            errorMessage = ErrorMapper.pageMessage(r)) }

    fun onNameChange(value: String) {
        // Typing clears both the success and error messages so stale feedback does not sit beside
        // new input.
        _state.update { it.copy(nameInput = value, successMessage = null, nameError = null) }
    }

    fun saveName() {
        val current = _state.value
        if (current.saving) return
        // Without a loaded profile there is nothing to compare or save, so the call silently does
        // nothing.
        val profile = current.profile ?: return
        val name = current.nameInput.trim()
        if (name.isEmpty()) {
            _state.update { it.copy(nameError = NAME_REQUIRED, successMessage = null) }
            return
        }
        // Counts code points rather than UTF-16 units, so a name of 20 emoji is 40 chars but
        // passes as 20.
        if (name.codePointCount(0, name.length) > NAME_MAX_RUNES) {
            _state.update { it.copy(nameError = NAME_TOO_LONG, successMessage = null) }
            return
        }
        // An unchanged name is reported as a success message without any network call.
        if (name == profile.nickname) {
            _state.update { it.copy(successMessage = NAME_UNCHANGED, nameError = null) }
            return
        }
        if (!inFlight.begin("profile-save-name")) return
        _state.update { it.copy(saving = true, successMessage = null, nameError = null) }
        viewModelScope.launch {
            try {
                // Uses the trimmed name and the avatarUrl read from state when saving started.
                when (val r = profiles.saveName(name, profile.avatarUrl)) {
                    is ApiResult.Ok -> _state.update {
                        val old = it.profile
                        // Keep the previously known account and shop name when the response leaves them blank
                        val next = r.value.copy(
                            account = r.value.account.ifBlank { old?.account.orEmpty() },
                            shopName = r.value.shopName.ifBlank { old?.shopName.orEmpty() },
                        )
                        it.copy(saving = false, profile = next, nameInput = next.nickname,
                            successMessage = NAME_SAVED, nameError = null)
                    }
                    is ApiResult.ApiError -> failSave(r)
                    is ApiResult.Network -> failSave(r)
                    is ApiResult.Parse -> failSave(r)
                }
            } finally { inFlight.end("profile-save-name") }
        }
    }

    /**
     * Keeps profile and nameInput as they were, so the user can retry with the same text.
     */
    private fun failSave(r: ApiResult<*>) =
        _state.update { it.copy(saving = false, nameError = ErrorMapper.pageMessage(r)) }

    fun openChangePassword() {
        if (_state.value.passwordState.submitting) return
        // Builds a fresh dialog state, so any text from an earlier opening is cleared; it is
        // blocked while a submit is running.
        _state.update { it.copy(passwordState = ChangePasswordState(visible = true)) }
    }

    fun dismissChangePassword() {
        if (_state.value.passwordState.submitting) return
        // Dismissing while submitting is ignored, so the dialog stays open until the request
        // finishes.
        _state.update { it.copy(passwordState = ChangePasswordState()) }
    }

    fun onNewPasswordChange(value: String) {
        _state.update { it.copy(passwordState = it.passwordState.copy(
            newPassword = value, dialogError = null)) }
    }

    fun onConfirmPasswordChange(value: String) {
        _state.update { it.copy(passwordState = it.passwordState.copy(
            confirmPassword = value, dialogError = null)) }
    }

    fun submitChangePassword() {
        // Reads a snapshot; the password sent below is this value even if input changes during the
        // request.
        val pwd = _state.value.passwordState
        if (!pwd.visible || pwd.submitting) return
        val validation = validatePassword(pwd.newPassword, pwd.confirmPassword)
        if (validation != null) {
            _state.update { it.copy(passwordState = it.passwordState.copy(dialogError = validation)) }
            return
        }
        if (!inFlight.begin("profile-change-password")) return
        _state.update { it.copy(passwordState = it.passwordState.copy(submitting = true, dialogError = null)) }
        viewModelScope.launch {
            try {
                when (val r = profiles.changePassword(pwd.newPassword)) {
                    is ApiResult.Ok -> {
                        // The logout callback runs before the state update, which then clears the
                        // profile and sets passwordChanged with a logout message.
                        onLoggedOut()
                        _state.update { it.copy(profile = null, nameInput = "", saving = false,
                            passwordState = ChangePasswordState(), passwordChanged = true,
                            logoutMessage = PASSWORD_CHANGED_MESSAGE) }
                    }
                    is ApiResult.ApiError -> failPassword(r)
                    is ApiResult.Network -> failPassword(r)
                    is ApiResult.Parse -> failPassword(r)
                }
            } finally { inFlight.end("profile-change-password") }
        }
    }

    /**
     * Leaves the dialog open with its inputs, unlocking it and showing the mapped error.
     */
    private fun failPassword(r: ApiResult<*>) =
        _state.update { it.copy(passwordState = it.passwordState.copy(
            submitting = false, dialogError = ErrorMapper.pageMessage(r))) }

    companion object {
        const val NAME_REQUIRED = "昵称不能为空"
        const val NAME_TOO_LONG = "昵称不能超过20个字"
        const val NAME_UNCHANGED = "昵称没有变化"
        const val NAME_SAVED = "个人资料已保存"
        const val NEW_PASSWORD_REQUIRED = "请输入新密码"
        const val PASSWORD_TOO_SHORT = "密码至少6位"
        const val PASSWORD_TOO_LONG = "密码不能超过72个字符"
        const val PASSWORD_MISMATCH = "两次密码不一致"
        const val PASSWORD_CHANGED_MESSAGE = "密码已修改，请重新登录"
        const val NAME_MAX_RUNES = 20
        const val PASSWORD_MIN_LENGTH = 6
        const val PASSWORD_MAX_LENGTH = 72

        /**
         * Returns the first failing rule's message, or null when valid. Order matters: an empty
         * password reports NEW_PASSWORD_REQUIRED, not too short. With new "abc", the result is
         * PASSWORD_TOO_SHORT. With new "abcdef" and confirm "abcdeg", the length checks pass and
         * the result is PASSWORD_MISMATCH. Lengths here count UTF-16 units, unlike the nickname
         * check.
         */
        internal fun validatePassword(new: String, confirm: String): String? = when {
            new.isEmpty() -> NEW_PASSWORD_REQUIRED
            new.length < PASSWORD_MIN_LENGTH -> PASSWORD_TOO_SHORT
            new.length > PASSWORD_MAX_LENGTH -> PASSWORD_TOO_LONG
            confirm != new -> PASSWORD_MISMATCH
            else -> null
        }
    }
}
