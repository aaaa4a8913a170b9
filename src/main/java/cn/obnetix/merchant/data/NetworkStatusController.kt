/*
 * Turns API results into an optional error banner and holds one retry action tied to an owner
 * object. onResult shows a banner for network errors, parse errors and server-kind API errors, and
 * clears it on success. Other API errors leave the banner as it is. Both states are exposed as
 * read-only StateFlows.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorKind
import cn.obnetix.merchant.core.ErrorMapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 显式网络/服务端状态横幅与 retry owner。 */
class NetworkStatusController {
    private val _banner = MutableStateFlow<cn.obnetix.merchant.data.NetworkBanner?>(null)
    val banner: StateFlow<NetworkBanner?> = _banner.asStateFlow()
    private val _retryAvailable = MutableStateFlow(false)
    val retryAvailable: StateFlow<Boolean> = _retryAvailable.asStateFlow()

    /**
     * Compared by identity, so only the registering owner can clear the retry; a later setRetry
     * replaces an earlier owner.
     */
    private var retryOwner: Any? = null
    private var retryAction: (() -> Unit)? = null

    fun onResult(result: ApiResult<*>) {
        when (result) {
            is ApiResult.Ok -> clear()
            is ApiResult.Network -> show(result)
            is ApiResult.Parse -> show(result)
            is ApiResult.ApiError -> if (ErrorMapper.kindOf(result) == ErrorKind.SERVER) show(result)
        }
    }

    fun setRetry(owner: Any, action: (() -> Unit)?) {
        if (action == null) {
            clearRetry(owner)
            return
        }
        retryOwner = owner
        retryAction = action
        _retryAvailable.value = true
    }

    fun clearRetry(owner: Any) {
        if (retryOwner !== owner) return
        retryOwner = null
        retryAction = null
        _retryAvailable.value = false
    }

    fun retry() {
        // Reads the action before hiding the banner; the registration is kept, so the same retry
        // can run again.
        val action = retryAction
        clear()
        action?.invoke()
    }

    fun dismiss() {
        clear()
    }

    private fun show(result: ApiResult<*>) {
        _banner.value = NetworkBanner(ErrorMapper.messageOf(result))
    }

    private fun clear() {
        _banner.value = null
    }
}
