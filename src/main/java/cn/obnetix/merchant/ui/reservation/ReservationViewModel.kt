/*
 * Holds the reservation screen's state in one StateFlow and fills it from the repositories through
 * coroutines launched in a session scope that can be replaced. List loads go through reload, which
 * stamps each request with a token so only the newest response writes state. Opening a detail
 * fetches the reservation, then that day's availability. reset cancels the session job, builds a
 * new one, bumps every token and clears the in-flight keys, so work started earlier is cancelled
 * or ignored.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the reservation screen.
 */
class ReservationViewModel(
    private val reservations: ReservationRepository,
    private val menu: MenuRepository,
    private val members: OrderQueryRepository,
    private val pollIntervalMs: Long = DEPOSIT_POLL_INTERVAL_MS,
    private val maxPollAttempts: Int = DEPOSIT_MAX_POLLS,
) : ViewModel() {
    private val _state = MutableStateFlow(ReservationUiState())
    val state: StateFlow<ReservationUiState> = _state.asStateFlow()
    private val refreshInFlight = InFlight()
    private val writeInFlight = InFlight()
    /**
     * The SupervisorJob is a child of viewModelScope's job. A failing launch does not cancel its
     * siblings, and clearing the ViewModel still cancels the whole session.
     */
    private var sessionJob = SupervisorJob(viewModelScope.coroutineContext[Job])
    private var sessionScope = CoroutineScope(viewModelScope.coroutineContext + sessionJob)
    /**
     * Each list load increments this counter and keeps its own value. A response is applied only
     * if no newer load has started since.
     */
    private var loadToken = 0
    private var confirmToken = 0
    private var inviteLoadToken = 0
    private var inviteReservationId: String? = null
    private var depositPollJob: Job? = null

    private fun launchSession(block: suspend CoroutineScope.() -> Unit): Job =
        sessionScope.launch(block = block)

    fun load() = reload(guardRefresh = false)

    /** Loads the list unless it is already loaded or loading. */
    fun ensureLoaded() {
        // Skips the call while a load is running or after one has finished, so repeated screen
        // entries do not stack requests.
        if (!_state.value.loaded && !_state.value.loading) load()
    }

    /** Cancels pending work and empties the visible state. */
    fun reset() {
        // A cancelled job cannot run new launches, so reset replaces both the job and the scope
        // before any new work starts.
        sessionJob.cancel()
        sessionJob = SupervisorJob(viewModelScope.coroutineContext[Job])
        sessionScope = CoroutineScope(viewModelScope.coroutineContext + sessionJob)
        loadToken++
        confirmToken++
        inviteLoadToken++
        inviteReservationId = null
        depositPollJob = null
        // Cancellation is asynchronous, so the finally blocks of old jobs may not have run yet.
        // Clearing the keys here lets a new refresh begin at once.
        refreshInFlight.clear()
        writeInFlight.clear()
        _state.value = ReservationUiState()
    }

    fun refresh() = reload(guardRefresh = true)

    fun setDate(date: String) {
        if (date == _state.value.date) return
        // Emptying the list makes the next reload set loading instead of refreshing. The old day's
        // rows are never shown under the new date.
        _state.update { it.copy(date = date, availability = null, reservations = emptyList()) }
        load()
    }

    fun setSession(session: String) {
        if (session == _state.value.session) return
        _state.update { it.copy(session = session, availability = null, reservations = emptyList()) }
        load()
    }

    fun setStatusFilter(status: String) {
        if (status == _state.value.statusFilter) return
        // The list is kept here, so a reload with existing rows shows refreshing and not a full
        // loading state.
        _state.update { it.copy(statusFilter = status) }
        load()
    }

    fun dismissMessages() = _state.update { it.copy(message = null, error = null) }

    private fun reload(guardRefresh: Boolean) {
        // A refresh is dropped while another refresh holds the key. load() skips this guard and
        // always starts.
        if (guardRefresh && !refreshInFlight.begin(KEY_LIST_REFRESH)) return
        val token = ++loadToken
        // Request parameters come from this snapshot, taken before the loading flags are written.
        val state = _state.value
        _state.update {
            // With 0 rows the result is loading = true, refreshing = false. With 5 rows it is
            // loading = false, refreshing = true.
            it.copy(
                loading = it.reservations.isEmpty(),
                refreshing = it.reservations.isNotEmpty(),
                listError = null,
            )
        }
        // Pending requests are listed without a date or session.
        val onlyRequested = state.statusFilter == "requested"
        // Filter "requested" sends date null, session null and status "requested". Any other
        // filter sends the chosen date and session with status null.
        val listDate = if (onlyRequested) null else state.date
        val listSession = if (!onlyRequested) state.session else null
        launchSession {
            try {
                val result = reservations.list(
                    date = listDate,
                    session = listSession,
                    status = if (state.statusFilter == "requested") "requested" else null,
                    size = LIST_PAGE_SIZE,
                )
                // Drops responses from loads superseded by a newer reload or by reset.
                if (token != loadToken) return@launchSession
                when (result) {
                    is ApiResult.Ok -> _state.update { current ->
                        current.copy(
                            reservations = result.value.records,
                            loaded = true,
                            loading = false,
                            refreshing = false,
                        )
                    }
                    is ApiResult.Err -> _state.update {
                        // Only a pull-to-refresh failure sets a page message. A plain load leaves
                        // the current message as it was.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            message = if (guardRefresh) ErrorMapper.pageMessage(result) else it.message,
                        )
                    }
                }
            } finally {
                // Runs on success, error and cancellation, so the refresh key is always released.
                if (guardRefresh) refreshInFlight.end(KEY_LIST_REFRESH)
            }
        }
    }

    /** Open a reservation's detail sheet and pull the day availability for confirm-table. */
    fun openDetail(id: String) {
        if (id.isBlank()) return
        _state.update {
            it.copy(
                detailLoading = true,
                detailError = null,
                confirmAvailability = null,
                confirming = false,
            )
        }
        launchSession {
            val detail = reservations.get(id)
            // On failure the sheet shows detailError, and no availability is fetched.
            if (detail !is ApiResult.Ok) {
                _state.update { it.copy(detailLoading = false, detailError = ErrorMapper.pageMessage(detail)) }
                return@launchSession
            }
            val dto = detail.value
            // This is null when the date label is blank or "—", or when the availability call
            // fails. In that case tableNumbers and confirmAvailability keep their earlier values.
            val availability = loadAvailabilityFor(dto)
            _state.update {
                it.copy(
                    detail = dto,
                    detailLoading = false,
                    detailError = null,
                    tableNumbers = availability?.let { a -> it.tableNumbers + tableNumberMap(a) } ?: it.tableNumbers,
                    confirmAvailability = if (dto.isRequested()) availability ?: it.confirmAvailability else it.confirmAvailability,
                    confirming = false,
                )
            }
        }
    }

    fun refreshDetail() {
        _state.value.detail?.id?.let { openDetail(it) }
    }

    fun closeDetail() {
        // Stops any deposit polling before the deposit fields are cleared, so a late poll cannot
        // write them back.
        depositPollJob?.cancel()
        _state.update {
            it.copy(
                detail = null,
                detailError = null,
                confirmAvailability = null,
                confirming = false,
                depositUrl = null,
                depositPolling = false,
                depositStatus = null,
            )
        }
    }

    /**
     * Errors are turned into null so the detail can still open without availability.
     */
    private suspend fun loadAvailabilityFor(dto: ReservationDto): AvailabilityDto? {
        val date = ReservationStatus.dateLabel(dto.reserveDate)
        if (date.isBlank() || date == "—") return null
        val availability = reservations.availability(date, dto.mealSession)
        return (availability as? ApiResult.Ok)?.value
    }

    companion object {
        /**
         * These are the constructor defaults for maxPollAttempts and pollIntervalMs. Together they
         * give 90 × 2000 ms = 180000 ms.
         */
        const val DEPOSIT_MAX_POLLS = 90
        const val DEPOSIT_POLL_INTERVAL_MS = 2000L
        private const val KEY_DISH_CONFIRM = "reservation-dish-confirm:"
        private const val KEY_INVITE = "reservation-invite"
        private const val KEY_LIST_REFRESH = "reservation-list-refresh"
        private const val KEY_MEMBER_SEARCH = "reservation-member-search"
        private const val KEY_WRITE = "reservation-write"
        /**
         * Sent as size in a single list call, so at most this many records are shown.
         */
        const val LIST_PAGE_SIZE = 100
    }
}
