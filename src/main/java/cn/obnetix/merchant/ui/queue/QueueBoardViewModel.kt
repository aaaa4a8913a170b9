/*
 * Loads the board's orders from the repository, splits them by queue progress into three columns
 * and publishes them as one state flow. Each refresh is tagged with a counter so only the newest
 * result is applied. advance updates one order at a time and then starts a silent refresh on
 * success.
 */
package cn.obnetix.merchant.ui.queue

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderQueryRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 出餐看板。待出餐 / 制作中 / 待取餐 三列；
 * 推进成功后本地静默刷新一次。
 */
class QueueBoardViewModel(
    private val repository: OrderQueryRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(QueueBoardUiState())
    val state: StateFlow<QueueBoardUiState> = _state.asStateFlow()

    /**
     * Incremented on every refresh; a finished load whose token no longer matches is dropped, so a
     * slower older response cannot overwrite newer data.
     */
    private var loadToken = 0

    init { refresh() }

    fun refresh(silent: Boolean = false) {
        loadToken += 1
        val token = loadToken
        if (!silent) {
            val current = _state.value
            // The spinner shows only when every column is empty; existing rows stay visible while
            // reloading. Silent refreshes skip this step entirely.
            _state.value = current.copy(
                loading = !(current.queued.isNotEmpty() || current.cooking.isNotEmpty() || current.ready.isNotEmpty()),
                error = null,
            )
        }
        viewModelScope.launch {
            when (val result = repository.queueBoard()) {
                is ApiResult.Ok -> {
                    if (token != loadToken) return@launch
                    // Orders whose progress matches none of the three strings appear in no column.
                    _state.value = _state.value.copy(
                        queued = result.value.list.filter { o -> o.queueProgress == "queued" },
                        cooking = result.value.list.filter { o -> o.queueProgress == "cooking" },
                        ready = result.value.list.filter { o -> o.queueProgress == "ready" },
                        loading = false,
                        error = null,
                    )
                }
                else -> {
                    if (token != loadToken) return@launch
                    _state.value = _state.value.copy(loading = false, error = ErrorMapper.messageOf(result))
                }
            }
        }
    }

    /** 推进出餐进度。 */
    fun advance(orderId: String, progress: String) {
        // Ignores calls while another order's update is in flight, so at most one advance runs.
        if (_state.value.actionId != null) return
        _state.value = _state.value.copy(actionId = orderId, notice = null)
        viewModelScope.launch {
            when (val result = repository.updateQueueProgress(orderId, progress)) {
                is ApiResult.Ok -> {
                    _state.value = _state.value.copy(actionId = null)
                    // Silent, so the rows stay on screen; if this reload fails, the message lands
                    // in error rather than notice.
                    refresh(silent = true)
                }
                else -> _state.value = _state.value.copy(
                    actionId = null, notice = ErrorMapper.messageOf(result)
                )
            }
        }
    }

    fun dismissNotice() { _state.value = _state.value.copy(notice = null) }
}
