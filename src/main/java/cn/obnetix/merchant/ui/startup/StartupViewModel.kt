/*
 * Coordinates cold-start session restore with the merchant banquet gate. retry runs
 * controller.restore off the main thread and publishes the result to startup, and a Ready result
 * starts a banquet fetch. A collector on controller.session fetches banquet status when a session
 * appears after startup has resolved, and clears the gate when it disappears. refreshBanquet turns
 * each fetch into a gate decision and, on success, can promote a resolved non-Ready startup to
 * Ready. restoreJob and banquetJob keep at most one restore and one banquet fetch running at a
 * time.
 */
package cn.obnetix.merchant.ui.startup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.BuildConfig
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.BanquetRepository
import cn.obnetix.merchant.data.BanquetStatusDto
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.StartupResult
import cn.obnetix.merchant.ui.banquet.GateResult
import cn.obnetix.merchant.ui.banquet.gateAfterFailure
import cn.obnetix.merchant.ui.banquet.gateOf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动时的会话编排 + 商户端宴会活动门禁状态。
 *
 * **[startup]** 是冷启动会话恢复的结果；门禁状态由 [gate] 与 [banquetStatus] 表示。
 *
 * @param controller 会话/恢复所有者。
 * @param banquet    宴会状态来源。
 */
class StartupViewModel(
    private val controller: SessionController,
    private val banquet: BanquetRepository,
) : ViewModel() {

    private val _startup = MutableStateFlow<StartupResult?>(null)

    /** 会话恢复结果；仍在恢复中时为 `null`。 */
    val startup: StateFlow<StartupResult?> = _startup.asStateFlow()

    private val _banquetStatus = MutableStateFlow<BanquetStatusDto?>(null)

    /** 最近一次拉取到的宴会状态；拉取失败或无会话时为 `null`。 */
    val banquetStatus: StateFlow<BanquetStatusDto?> = _banquetStatus.asStateFlow()

    private val _gate = MutableStateFlow<GateResult>(GateResult.Normal)

    /** 当前门禁决策；拉取失败时由上次决策推导。 */
    internal val gate: StateFlow<GateResult> = _gate.asStateFlow()

    private val _noticeShown = MutableStateFlow(false)

    /**
     * 本次会话中宴会提示是否已展示。由 [markBanquetNoticeShown] 置位，由 [resetBanquet] 复位。
     */
    val noticeShown: StateFlow<Boolean> = _noticeShown.asStateFlow()

    private var restoreJob: Job? = null
    private var banquetJob: Job? = null

    init {
        // retry sets _startup to null before the collector starts, so the collector skips the
        // first session emission and the restore path does the fetch.
        retry()
        // 跟随会话：会话出现时拉 banquet 状态，会话消失时清空门禁。
        viewModelScope.launch {
            controller.session.collect { session ->
                if (session == null) {
                    // 仅当已就绪（Ready）时才转为 NeedsLogin；其他状态保持不动。
                    if (_startup.value is StartupResult.Ready) {
                        _startup.value = StartupResult.NeedsLogin
                    }
                    resetBanquet()
                } else if (_startup.value != null) {
                    // 启动状态已解析 → 拉对应门禁。恢复途中（_startup 仍为 null）跳过，由 restore 触发拉取。
                    refreshBanquet()
                }
            }
        }
    }

    /** 标记本次会话的宴会提示已展示。 */
    fun markBanquetNoticeShown() {
        _noticeShown.value = true
    }

    /** 重跑冷启动恢复；恢复进行中时忽略重入。 */
    fun retry() {
        if (restoreJob?.isActive == true) return
        // A null startup marks a restore in progress, which both the collector and
        // adoptSessionSnapshot check.
        _startup.value = null
        restoreJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { controller.restore() }
            _startup.value = result
            if (result is StartupResult.Ready) refreshBanquet()
        }
    }

    /** 显式登出：取消恢复、清空门禁状态、通知控制器并转为 NeedsLogin。 */
    fun logout() {
        // Cancelling first means a late restore result cannot overwrite the NeedsLogin set below.
        restoreJob?.cancel()
        restoreJob = null
        resetBanquet()
        controller.onLoggedOut()
        _startup.value = StartupResult.NeedsLogin
    }

    /**
     * 重拉 banquet 状态并更新门禁。未登录时为空操作；进行中的拉取会先被取消。
     * 拉取成功后采纳控制器当前的 session（见 [adoptSessionSnapshot]）。
     */
    fun refreshBanquet() {
        if (controller.session.value == null) return
        // Cancelling the earlier fetch stops a stale response from overwriting newer status and
        // gate values.
        banquetJob?.cancel()
        banquetJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { banquet.status() }
            val fetched = (result as? ApiResult.Ok)?.value
            // The gate is read before any update, so gateAfterFailure derives the new gate from
            // the last decision.
            val previous = _gate.value
            _banquetStatus.value = fetched
            if (fetched != null) {
                // The gate is decided per flavour: only the banquet build can enter banquet mode.
                _gate.value = gateOf(isBanquet = BuildConfig.IS_BANQUET, status = fetched)
            } else {
                _gate.value = gateAfterFailure(isBanquet = BuildConfig.IS_BANQUET, previous = previous)
            }
            // For example, startup is NeedsLogin, then a login emits a session. The collector
            // calls refreshBanquet, and a successful fetch turns startup into Ready(session). A
            // failed fetch leaves startup unchanged.
            if (fetched != null) adoptSessionSnapshot()
        }
    }

    /**
     * 启动状态已解析但尚非 [StartupResult.Ready] 时，以控制器当前 session 转为 [StartupResult.Ready]。
     */
    private fun adoptSessionSnapshot() {
        val session = controller.session.value ?: return
        val current = _startup.value
        // A null value means restore is still running, so its own result is left to decide.
        if (current != null && current !is StartupResult.Ready) {
            _startup.value = StartupResult.Ready(session)
        }
    }

    private fun resetBanquet() {
        banquetJob?.cancel()
        banquetJob = null
        _banquetStatus.value = null
        _gate.value = GateResult.Normal
        // Resetting the flag lets the banquet notice show again in the next session.
        _noticeShown.value = false
    }
}
