/*
 * Runs the standalone shift handover screen and keeps all of its state in one StateFlow of
 * ShiftUiState. A staff session loads the current shift and its summary when the view model is
 * built. The screen then goes through request, confirm and result steps. Loading and handover each
 * take an InFlight key before launching in viewModelScope and release it in finally, so a second
 * tap while a call is pending is dropped. Every ApiResult error branch becomes a page message
 * through ErrorMapper and stays in state for retry.
 */
package cn.obnetix.merchant.ui.config.shift

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.ShiftRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 交班换班独立页的状态 / 业务。
 *
 * - **员工加载当前班 + 汇总**后可交班；非员工不加载、不可交班。
 * - **交班二次确认** → 调 [ShiftRepository.handover] → 展示上一班汇总快照。
 * - 防重复提交（[InFlight] 锁）+ [ErrorMapper] 映射 → 可重试。
 * - 只复用 [ShiftRepository.current] / [ShiftRepository.handover]。
 *
 * @param session 当前会话（[Session.isStaff] 决定加载策略）。
 * @param shifts 交接班 Repository。
 */
class ShiftViewModel(
    private val session: Session?,
    private val shifts: ShiftRepository,
) : ViewModel() {

    private val isStaff: Boolean = session?.isStaff == true

    private val inFlight = InFlight()

    /**
     * Non-staff start with loaded set to true because init never calls load for them, so no
     * request will ever finish a loading state.
     */
    private val _state = MutableStateFlow(ShiftUiState(isStaff = isStaff, loaded = !isStaff))
    val state: StateFlow<ShiftUiState> = _state.asStateFlow()

    init {
        // 仅员工拉当前班 + 汇总；非员工不发请求。
        if (isStaff) load()
    }

    /** 员工加载当前班状态 + 汇总。 */
    private fun load() {
        if (!isStaff) return
        // If a load is already running, retry returns here without resetting loaded or the error.
        if (!inFlight.begin(KEY_LOAD)) return
        // Setting loaded back to false before the request lets a retry from the error state show
        // loading again.
        _state.update { it.copy(loaded = false, loadError = null) }
        viewModelScope.launch {
            try {
                when (val result = shifts.current()) {
                    is ApiResult.Ok -> _state.update {
                        it.copy(
                            loaded = true,
                            current = result.value.shift,
                            summary = result.value.summary,
                            loadError = null,
                            handoverError = null,
                        )
                    }
                    is ApiResult.ApiError -> failLoad(result)
                    is ApiResult.Network -> failLoad(result)
                    is ApiResult.Parse -> failLoad(result)
                }
            } finally {
                inFlight.end(KEY_LOAD)
            }
        }
    }

    /** 重试当前班加载（空态/错误态）。 */
    fun retry() = load()

    /** 点交班按钮 → 展示二次确认（仅员工且有在班可交时有效）。 */
    fun requestHandover() {
        val s = _state.value
        // Once closed holds a snapshot, no further handover can be requested from this instance,
        // since nothing here clears it.
        if (!isStaff || s.confirming || s.handovering || s.closed != null) return
        val current = s.current ?: return
        if (!current.isOpen) return // 无在班可交
        _state.update { it.copy(confirming = true, handoverError = null) }
    }

    /** 取消二次确认（不交班）。 */
    fun dismissHandover() {
        // Dismissing is ignored while the request runs, so the confirmation only closes through
        // success or failHandover.
        if (_state.value.handovering) return
        _state.update { it.copy(confirming = false) }
    }

    /**
     * 确认交班：结算当前在班并展示上一班快照。
     *
     * 防重复提交：[InFlight] 锁 + `handovering` 标志双保险。
     */
    fun confirmHandover() {
        val s = _state.value
        // Requires requestHandover to have set confirming first, and the handovering flag stops a
        // repeat tap even before the InFlight lock is checked.
        if (!isStaff || !s.confirming || s.handovering) return
        val current = s.current ?: return
        if (!current.isOpen) return
        if (!inFlight.begin(KEY_HANDOVER)) return
        _state.update { it.copy(handovering = true, handoverError = null) }
        viewModelScope.launch {
            try {
                when (val result = shifts.handover()) {
                    is ApiResult.Ok -> _state.update {
                        // Setting current to null and closed to the returned snapshot makes
                        // requestHandover reject any later tap, and the summary shown becomes the
                        // closed shift's summary.
                        it.copy(
                            confirming = false,
                            handovering = false,
                            current = null, // 已交班 → 转空态展示上一班快照（成功态）
                            summary = result.value.summary,
                            closed = result.value,
                            handoverError = null,
                        )
                    }
                    is ApiResult.ApiError -> failHandover(result)
                    is ApiResult.Network -> failHandover(result)
                    is ApiResult.Parse -> failHandover(result)
                }
            } finally {
                inFlight.end(KEY_HANDOVER)
            }
        }
    }

    /** 加载失败 → 清空当前班、错误态（可重试）。 */
    private fun failLoad(result: ApiResult<*>) {
        // A load failure clears current, so requestHandover returns early until a retry succeeds.
        _state.update {
            it.copy(
                current = null,
                summary = null,
                loaded = true,
                loadError = ErrorMapper.pageMessage(result),
            )
        }
    }

    /** 交班失败 → 关闭确认、展示错误（保留重试）。 */
    private fun failHandover(result: ApiResult<*>) {
        // current and closed are left unchanged, so the user can request and confirm again.
        _state.update {
            it.copy(
                confirming = false,
                handovering = false,
                handoverError = ErrorMapper.pageMessage(result),
            )
        }
    }

    /**
     * This is true only between the lock taken in confirmHandover and its release in finally.
     */
    internal val handoverLocked: Boolean get() = inFlight.isInFlight(KEY_HANDOVER)

    private companion object {
        // Load and handover use separate keys, so a running load never blocks a handover lock, and
        // the reverse.
        const val KEY_LOAD = "shift-load"
        const val KEY_HANDOVER = "shift-handover"
    }
}
