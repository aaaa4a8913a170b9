/*
 * Runs reservation write actions (seat, complete, no-show) through the repository and publishes
 * every outcome in a single state flow. Each action claims the same in-flight key and sets
 * writeBusy. It then calls the repository inside launchSession. On success it stores a message and
 * reloads. On failure it maps the result to a page error. Seating also sets a table target that
 * the screen clears through consumeSeatNavigation.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val reservations: ReservationRepository,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; observers get the read-only state below.
     */
    private val _state = MutableStateFlow(ReservationUiState())
    val state: StateFlow<ReservationUiState> = _state.asStateFlow()

    /**
     * All three actions share the key "reservation-write", so only one write runs at a time; a
     * second call while one is pending returns without touching state.
     */
    private val writeInFlight = InFlight()

    /** Seats the reservation; on success reports the order and points navigation at its first table. */
    fun seat(id: String, bringDishes: Boolean) {
        // If the key is already held, this returns before any state changes, so the running
        // write's busy flag and messages stay as they are.
        if (!writeInFlight.begin("reservation-write")) return
        // Clears the previous error, message and table target so stale values from an earlier
        // write are not shown or acted on again.
        _state.update {
            it.copy(
                writeBusy = true,
                mutationError = null,
                mutationMessage = null,
                navigateToCashierTableId = null,
            )
        }
        launchSession {
            try {
                val result = reservations.seat(id, bringDishes)
                when (result) {
                    is ApiResult.Ok -> {
                        // Only the first table is used; with an empty table list tableNo is null
                        // and no navigation target is set.
                        val t = result.value.tables.firstOrNull()
                        val tableNo = t?.tableId
                        // A blank order number is swapped for fixed text so the message still
                        // reads sensibly.
                        val orderNoText = result.value.orderNo.ifBlank { "已创建" }
                        _state.update {
                            it.copy(
                                mutationMessage = "已落座，订单 $orderNoText",
                                writeBusy = false,
                                needPayConfirm = result.value,
                                navigateToCashierTableId = tableNo,
                            )
                        }
                        // Called after the success state is published, so the message and table
                        // target are already set.
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(mutationError = ErrorMapper.pageMessage(result), writeBusy = false)
                    }
                }
            } finally {
                // Runs on success, failure, exception or cancellation, so writeBusy and the key
                // are always released even when neither branch finished.
                _state.update { it.copy(writeBusy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    /**
     * Lets the screen clear the target once it has acted on it, so the same table is not acted on
     * twice.
     */
    fun consumeSeatNavigation() {
        _state.update { it.copy(navigateToCashierTableId = null) }
    }

    fun complete(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        // Unlike seat, this leaves any earlier mutationMessage in place until a success replaces
        // it.
        _state.update { it.copy(writeBusy = true, mutationError = null) }
        launchSession {
            try {
                val result = reservations.complete(id)
                when (result) {
                    is ApiResult.Ok -> {
                        _state.update { it.copy(mutationMessage = "预订已完成", writeBusy = false) }
                        // Refreshes the detail first, then the list.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(mutationError = ErrorMapper.pageMessage(result), writeBusy = false)
                    }
                }
            } finally {
                _state.update { it.copy(writeBusy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    /**
     * Follows the same flow as complete; only the repository call and the success message differ.
     */
    fun noShow(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        _state.update { it.copy(writeBusy = true, mutationError = null) }
        launchSession {
            try {
                val result = reservations.noShow(id)
                when (result) {
                    is ApiResult.Ok -> {
                        _state.update { it.copy(mutationMessage = "已标记爽约", writeBusy = false) }
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(mutationError = ErrorMapper.pageMessage(result), writeBusy = false)
                    }
                }
            } finally {
                _state.update { it.copy(writeBusy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }
}
