/*
 * Keeps the reservation screen's state in one StateFlow and runs its loads and writes against it.
 * Loads of table availability and of the menu snapshot their inputs, launch a request, and apply
 * the result through update. The two writes, changing tables and confirming, check their input
 * first and then share one in-flight key, so only one can run at a time. A successful write
 * fetches the reservation detail again and reloads the current list page; any failure becomes a
 * detailMessage.
 */
package cn.obnetix.merchant.ui.reservation

import android.util.Log
import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ConfirmReservationDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.ReservationRepository
import cn.obnetix.merchant.data.ReservationUpdateDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel : ViewModel() {
    private val reservations = ReservationRepository()
    private val menu = MenuRepository()
    /**
     * All changes go through update, so coroutines that finish at different times each merge into
     * the latest state instead of overwriting it from an old snapshot.
     */
    private val _state = MutableStateFlow<ReservationUiState>(ReservationUiState())

    /**
     * Both writers use the key "reservation-write", so a table change and a confirm can never
     * overlap; a second tap while one is running is dropped with no message.
     */
    private val writeInFlight = InFlight()

    private fun loadCreateAvailability() {
        // The date and session are read before launching so the response can be checked against
        // the draft when it arrives. For example, a lunch request whose reply arrives after the
        // user switched to dinner is discarded, and only the loading flag is cleared.
        val snap = _state.value
        val date = snap.draft.date
        val session = snap.draft.session
        _state.update { it.copy(availabilityLoading = true) }
        launchSession {
            when (val result = reservations.availability(date, session)) {
                is ApiResult.Ok ->
                    _state.update { s ->
                        // 草稿日期或餐段已变更时不采用旧结果。
                        if (s.draft.date == date && s.draft.session == session) {
                            s.copy(availability = result.value, availabilityLoading = false)
                        } else s.copy(availabilityLoading = false)
                    }
                else -> _state.update {
                    // On failure the previous availability stays in place; only the message and
                    // the loading flag change.
                    it.copy(detailMessage = ErrorMapper.pageMessage(result), availabilityLoading = false)
                }
            }
        }
    }

    private fun loadMenu() {
        _state.update { it.copy(menuLoading = true) }
        launchSession {
            when (val result = menu.items()) {
                is ApiResult.Ok ->
                    // 售罄、停售的菜品不可选。
                    _state.update { s ->
                        s.copy(
                            menuItems = result.value.filter {
                                // Stock is checked only when stock control is on, and a null stock
                                // counts as 0. An item with stock control on and stock null is
                                // dropped, while one with stock control off and stock 0 is kept.
                                it.isActive && it.isAvailable() && (!it.stockControlEnabled || (it.stock ?: 0) > 0)
                            },
                            menuLoading = false,
                        )
                    }
                else -> _state.update {
                    // A failed menu load empties the list, so no dish from an earlier load stays
                    // selectable.
                    it.copy(
                        menuItems = emptyList(),
                        detailMessage = ErrorMapper.pageMessage(result),
                        menuLoading = false,
                    )
                }
            }
        }
    }

    fun updateTables(
        id: String,
        reserveDate: String,
        mealSession: String,
        tableIds: Set<String>,
    ) {
        val detail = _state.value.detail
        // This check reads the detail held in state, not the id argument; when no detail is
        // loaded, it passes.
        if (detail?.depositStatus == "paid") {
            _state.update {
                it.copy(detailMessage = "已付订金的预订不能改桌，请取消后重订")
            }
            return
        }
        // Input checks run before the write slot is claimed, so a rejected call never holds it.
        if (tableIds.isEmpty()) {
            _state.update { it.copy(detailMessage = "请至少选择一个桌台") }
            return
        }
        if (!writeInFlight.begin("reservation-write")) {
            return
        }
        // Old messages are cleared first so a stale error is not shown next to the new outcome.
        _state.update { it.copy(detailMessage = null, detailNotice = null, detailBusy = true) }
        launchSession {
            try {
                val result =
                    reservations.updateReservation(
                        id,
                        ReservationUpdateDto(
                            reserveDate = reserveDate,
                            mealSession = mealSession,
                            tableIds = tableIds.toList(),
                        ),
                    )
                when (result) {
                    is ApiResult.Ok -> {
                        // The update has already succeeded, so a failed refresh still reports
                        // success and keeps the old detail.
                        val refreshed = reservations.detail(id)
                        _state.update { s ->
                            if (s.detail?.id != id) s.copy(detailBusy = false)
                            else if (refreshed is ApiResult.Ok) {
                                s.copy(detail = refreshed.value, detailBusy = false, detailMessage = "已更新桌台")
                            } else {
                                s.copy(detailBusy = false, detailMessage = "已更新桌台")
                            }
                        }
                        // runCatching keeps an exception from the list reload out of the catch
                        // below, where it would replace the success message with an error.
                        runCatching { _state.value.let { loadPage(it.filter, it.page) } }
                    }
                    else -> _state.update {
                        it.copy(detailBusy = false, detailMessage = ErrorMapper.pageMessage(result))
                    }
                }
            } catch (t: Throwable) {
                // Catching Throwable also covers exceptions thrown by the repository calls, not
                // only error results.
                Log.e("ReservationViewModel", "updateTables terminal failure", t)
                _state.update {
                    it.copy(detailBusy = false, detailMessage = ErrorMapper.pageMessage(t))
                }
            } finally {
                // The slot is released on every path, including the catch; otherwise one failure
                // would block all later writes.
                writeInFlight.end("reservation-write")
            }
        }
    }

    fun confirm(id: String, plan: ConfirmPlan) {
        val detail = _state.value.detail
        // The table, headcount and deposit checks apply only to a requested reservation; other
        // states send the plan unchecked.
        if (detail?.isRequested == true) {
            if (plan.tableIds.isEmpty()) {
                _state.update { it.copy(detailMessage = "请至少选择一个桌台") }
                return
            }
            if (plan.headcount < 1) {
                _state.update { it.copy(detailMessage = "人数必须大于 0") }
                return
            }
            // Zero is allowed, so a confirm with no deposit passes.
            if (plan.depositCents < 0) {
                _state.update { it.copy(detailMessage = "订金不能为负数") }
                return
            }
        }
        if (!writeInFlight.begin("reservation-write")) {
            return
        }
        _state.update { it.copy(detailMessage = null, detailNotice = null, detailBusy = true) }
        launchSession {
            try {
                val result =
                    reservations.confirmReservation(
                        id,
                        ConfirmReservationDto(
                            tableIds = plan.tableIds,
                            arrivalTime = plan.arrivalTime.ifBlank { null },
                            headcount = plan.headcount,
                            dietaryRestrictions = plan.dietaryRestrictions.ifBlank { null },
                            remark = plan.remark.ifBlank { null },
                            depositChannel = plan.depositChannel,
                            depositCents = plan.depositCents,
                            consumerPhone = plan.consumerPhone.ifBlank { null },
                            dishIds = plan.dishIds,
                        ),
                    )
                when (result) {
                    is ApiResult.Ok -> {
                        val refreshed = reservations.detail(id)
                        _state.update { s ->
                            if (s.detail?.id != id) s.copy(detailBusy = false)
                            else if (refreshed is ApiResult.Ok) {
                                s.copy(detail = refreshed.value, detailBusy = false, detailMessage = "已确认并派单")
                            } else {
                                s.copy(detailBusy = false, detailMessage = "已确认并派单")
                            }
                        }
                        runCatching { _state.value.let { loadPage(it.filter, it.page) } }
                    }
                    else -> _state.update {
                        it.copy(detailBusy = false, detailMessage = ErrorMapper.pageMessage(result))
                    }
                }
            } catch (t: Throwable) {
                Log.e("ReservationViewModel", "confirm terminal failure", t)
                _state.update {
                    it.copy(detailBusy = false, detailMessage = ErrorMapper.pageMessage(t))
                }
            } finally {
                writeInFlight.end("reservation-write")
            }
        }
    }

}
