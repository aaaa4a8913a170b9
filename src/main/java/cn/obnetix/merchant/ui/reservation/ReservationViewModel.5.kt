/*
 * Rejects or cancels a reservation through the repository and writes every outcome into the
 * injected state flow. Each action first checks its input locally and reports problems in
 * actionError without sending anything. Both actions then claim the same "reservation-write" key
 * on the in-flight guard, so only one write from either action runs at a time. A success replaces
 * detail with the returned value, sets a confirmation message and reloads; any other result
 * becomes a page message through ErrorMapper.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// The reject and cancel actions for a reservation validate the input, mark the
// write as in flight, send the request and update the screen state with the outcome.
class ReservationViewModel(
    private val reservations: ReservationRepository,
    private val _state: MutableStateFlow<ReservationUiState>,
    private val writeInFlight: InFlight,
) : ViewModel() {

    /**
     * The reason is trimmed before it is checked and sent, so "  full  " is sent as "full", and a
     * reason of only spaces counts as empty.
     */
    fun reject(id: String, reason: String) {
        val r = reason.trim()
        if (r.isEmpty()) {
            _state.update { it.copy(actionError = "请填写拒绝原因") }
            return
        }
        if (r.length > 200) {
            _state.update { it.copy(actionError = "拒绝原因不能超过 200 个字符") }
            return
        }
        // When begin returns false, the call returns without changing state, so a second tap while
        // a write is running is ignored.
        if (!writeInFlight.begin("reservation-write")) return
        _state.update { it.copy(actionBusy = true, actionError = null) }
        launchSession {
            try {
                when (val res = reservations.reject(id, r)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                actionBusy = false,
                                actionMessage = "已拒绝该预订申请",
                                detail = res.value,
                            )
                        }
                        reload(false)
                    }
                    else ->
                        _state.update { it.copy(actionBusy = false, actionError = ErrorMapper.pageMessage(res)) }
                }
            } finally {
                // The busy flag and the in-flight guard are released even when the request throws.
                _state.update { it.copy(actionBusy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    fun cancel(id: String, reason: String, depositAction: String) {
        // Whether the deposit is paid is read from the detail already in state before the request
        // starts; a null detail counts as not paid.
        val paid = _state.value.detail?.depositStatus == "paid"
        val depAction = depositAction.trim()
        // 已付订金时退款/没收必选其一。
        if (paid && depAction != "refund" && depAction != "forfeit") {
            _state.update {
                it.copy(actionError = "已付订金必须选择退款或没收")
            }
            return
        }
        // Unlike reject, an empty cancel reason is allowed; only the trimmed length is limited.
        if (reason.trim().length > 200) {
            _state.update {
                it.copy(actionError = "取消原因不能超过 200 个字符")
            }
            return
        }
        if (!writeInFlight.begin("reservation-write")) return
        _state.update { it.copy(actionBusy = true, actionError = null) }
        launchSession {
            try {
                val r = reason.trim()
                // The deposit action is sent only for a paid deposit; otherwise an empty string
                // goes out whatever was chosen.
                val d = if (paid) depAction else ""
                when (val res = reservations.cancel(id, r, d)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                actionBusy = false,
                                actionMessage = if (paid && depAction == "forfeit") "预订已取消，订金已没收" else "预订已取消",
                                detail = res.value,
                            )
                        }
                        reload(false)
                    }
                    else ->
                        _state.update { it.copy(actionBusy = false, actionError = ErrorMapper.pageMessage(res)) }
                }
            } finally {
                _state.update { it.copy(actionBusy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

}
