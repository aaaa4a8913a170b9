/*
 * Holds the reservation screen's state in one StateFlow and fills it from the repositories through
 * coroutines launched in a session scope that can be replaced. List loads go through reload, which
 * stamps each request with a token so only the newest response writes state. Opening a detail
 * fetches the reservation, then that day's availability. reset cancels the session job, builds a
 * new one, bumps every token and clears the in-flight keys, so work started earlier is cancelled
 * or ignored. The create draft, confirm/reject/cancel, seat/complete/no-show, deposits (native QR
 * with polling, offline, refund), dish confirmation, invites and guests are written here as well;
 * the longer request bodies live in the extension files beside this one.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReservationDishInput
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import cn.obnetix.merchant.ui.reservation.confirm as confirmRequest

/**
 * These notice strings are written into actionError or notice on the UI state.
 */
private const val ASSIGN_REQUIRED_NOTICE = "\u9009\u62e9\u684c\u53f0\u540e\u5fc5\u987b\u586b\u5199\u5ea7\u4f4d\u53f7"
private const val ASSIGN_LENGTH_NOTICE = "\u5ea7\u4f4d\u53f7\u6700\u591a 20 \u4e2a\u5b57\u7b26"
private const val GUEST_DELETED_NOTICE = "\u5df2\u5220\u9664\u597d\u53cb"
private const val CONFIRMED_NOTICE = "\u9884\u8ba2\u5df2\u786e\u8ba4"
private const val PENDING_DEPOSIT_NOTICE = "\u5df2\u786e\u8ba4\uff0c\u7b49\u5f85\u6536\u53d6\u8ba2\u91d1"
private const val UPDATED_NOTICE = "\u5df2\u66f4\u65b0\u9884\u8ba2"

/**
 * State holder for the reservation screen.
 */
class ReservationViewModel(
    internal val reservations: ReservationRepository,
    private val menu: MenuRepository,
    private val members: OrderQueryRepository,
    private val pollIntervalMs: Long = DEPOSIT_POLL_INTERVAL_MS,
    private val maxPollAttempts: Int = DEPOSIT_MAX_POLLS,
) : ViewModel() {
    internal val _state = MutableStateFlow(ReservationUiState())
    val state: StateFlow<ReservationUiState> = _state.asStateFlow()
    internal val refreshInFlight = InFlight()
    internal val writeInFlight = InFlight()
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
    internal var loadToken = 0
    private var confirmToken = 0
    private var detailToken = 0
    internal var inviteLoadToken = 0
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
        detailToken++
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

    fun dismissMessages() = _state.update { it.copy(notice = null, actionError = null) }

    internal fun reload(guardRefresh: Boolean) {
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
                error = null,
            )
        }
        // Pending requests are listed without a date or session.
        val onlyRequested = state.statusFilter == "requested"
        // Filter "requested" sends date null, session null and status "requested". Any other
        // filter sends the chosen date and session with that status (none for 全部).
        val listDate = if (onlyRequested) null else state.date
        val listSession = if (!onlyRequested) state.session else null
        launchSession { reloadTask(token, guardRefresh, state, listDate, listSession) }
    }

    /** Open a reservation's detail sheet and pull the day availability for confirm-table. */
    fun openDetail(id: String) {
        if (id.isBlank()) return
        // Only the latest call writes: a refresh begun on one detail page may land after the next page's load.
        val token = ++detailToken
        _state.update {
            it.copy(
                detailLoading = true,
                detailError = null,
                confirmAvailability = null,
            )
        }
        launchSession {
            val detail = reservations.get(id)
            if (token != detailToken) return@launchSession
            // On failure the sheet shows detailError, and no availability is fetched.
            if (detail !is ApiResult.Ok) {
                _state.update { it.copy(detailLoading = false, detailError = ErrorMapper.pageMessage(detail)) }
                return@launchSession
            }
            val dto = detail.value
            // This is null when the date label is blank or "—", or when the availability call
            // fails. In that case tableNumbers and confirmAvailability keep their earlier values.
            val availability = loadAvailabilityFor(dto)
            if (token != detailToken) return@launchSession
            _state.update {
                it.copy(
                    detail = dto,
                    detailLoading = false,
                    detailError = null,
                    tableNumbers = availability?.let { a -> it.tableNumbers + tableNumberMap(a) } ?: it.tableNumbers,
                    confirmAvailability = if (dto.isRequested) availability ?: it.confirmAvailability else it.confirmAvailability,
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
        detailToken++
        _state.update {
            it.copy(
                detail = null,
                detailLoading = false,
                detailError = null,
                confirmAvailability = null,
                nativeDeposit = null,
                depositPolling = false,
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


    /**
     * Loads availability for the confirm step into [ReservationUiState.confirmAvailability]. The
     * dedicated [confirmToken] ensures only the latest confirm call can write — a superseded
     * (stale) load can't overwrite the freshest one.
     */
    fun loadConfirmAvailability(date: String, session: String) {
        // The pre-increment gives each call a fresh token. If calls A and B get tokens 1 and 2,
        // and A finishes last, confirmToken is already 2 and A's result is dropped.
        val token = ++confirmToken
        // Only the newest call resets this flag. A superseded call returns early and leaves the
        // flag alone.
        _state.update { it.copy(confirmLoading = true) }
        launchSession {
            val result = reservations.availability(date, session)
            if (token != confirmToken) return@launchSession   // a newer confirm load superseded this one
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        confirmLoading = false,
                        confirmAvailability = result.value,
                    )
                }
                else -> _state.update {
                    // On failure the previous availability value is kept; only the error message
                    // is set.
                    it.copy(
                        confirmLoading = false,
                        actionError = ErrorMapper.pageMessage(result),
                    )
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Create / edit draft
    // ---------------------------------------------------------------------

    /**
     * Opens a new draft seeded from the currently-selected date/session and loads availability
     * for that slot.
     */
    fun startCreate() {
        // Member lookup, messages and errors are reset here so that leftovers from an earlier
        // draft never show on the new one.
        _state.update {
            it.copy(
                actionError = null,
                notice = null,
                draft = ReservationDraft(date = it.date, session = it.session),
                memberQuery = "",
                memberResults = emptyList(),
                memberError = null,
                draftErrors = emptyMap(),
                createdReservationId = null,
            )
        }
        loadCreateAvailability()
        // Only load the menu if it isn't cached yet.
        if (_state.value.menuItems.isEmpty()) loadMenu()
    }

    /** Changes the draft date. No-op if unchanged; clears the tables and their errors and reloads. */
    fun onDraftDate(date: String) {
        // The early return keeps the chosen tables and avoids a reload when the same date is
        // reported again.
        if (date == _state.value.draft.date) return
        _state.update {
            it.copy(
                draft = it.draft.copy(date = date, tableIds = emptySet()),
                createAvailability = null,
                draftErrors = it.draftErrors - ReservationField.Date - ReservationField.Tables,
            )
        }
        loadCreateAvailability()
    }

    /** Changes the draft session. No-op if unchanged; clears the tables and their errors and reloads. */
    fun onDraftSession(session: String) {
        // This works the same way as the date handler: an unchanged session returns before tables
        // are cleared or availability reloads.
        if (session == _state.value.draft.session) return
        _state.update {
            it.copy(
                draft = it.draft.copy(session = session, tableIds = emptySet()),
                createAvailability = null,
                draftErrors = it.draftErrors - ReservationField.Session - ReservationField.Tables,
            )
        }
        loadCreateAvailability()
    }

    fun onContactName(value: String) = updateDraft(ReservationField.ContactName) { it.copy(contactName = value) }

    fun onArrivalTime(value: String) = updateDraft(ReservationField.ArrivalTime) {
        // This only filters the characters and does not check that the time is valid. For example,
        // "19:30pm" becomes "19:30", and "1a9:3b0" also becomes "19:30".
        it.copy(arrivalTime = value.filter { c -> c.isDigit() || c == ':' }.take(5))
    }
    fun onContactPhone(value: String) = updateDraft(ReservationField.ContactPhone) { it.copy(contactPhone = value) }
    fun onHeadcount(value: Int) {
        // Out-of-range counts are clamped rather than rejected: 0 becomes 1, and 1200 becomes 999.
        val clamped = value.coerceIn(1, 999)
        _state.update {
            it.copy(draft = it.draft.copy(headcount = clamped), draftErrors = it.draftErrors - ReservationField.Headcount)
        }
    }
    /**
     * Note and table preference have no ReservationField, so no draft error is cleared here.
     */
    fun onNote(value: String) = _state.update { it.copy(draft = it.draft.copy(note = value)) }
    fun onTablePreference(value: String) = _state.update {
        it.copy(draft = it.draft.copy(tablePreference = value))
    }

    /** Raw deposit text, stored verbatim so a mid-edit state is held as typed. */
    fun onDepositText(value: String) = updateDraft(ReservationField.Deposit) { it.copy(depositText = value) }

    /** Clears a set deposit: stored as "0". */
    fun clearDeposit() = _state.update {
        it.copy(
            draft = it.draft.copy(depositText = "0"),
            draftErrors = it.draftErrors - ReservationField.Deposit,
        )
    }

    /**
     * Toggle a table against the live create availability: only selectable tables can be
     * SELECTED. Deselecting is always allowed.
     * Returns true if the toggle was applied, false if it was refused (absent or not selectable).
     */
    fun toggleTable(tableId: String): Boolean {
        val s = _state.value
        val selected = s.draft.tableIds
        val isSelected = tableId in selected
        // This is null when availability is not loaded, for example right after a date change sets
        // createAvailability to null, or when the table is missing from the list.
        val live = s.createAvailability?.tables?.find { it.tableId == tableId }
        // Adding requires the table be present AND selectable; an absent live row is refused.
        if (!isSelected && (live == null || !ReservationStatus.isSelectableTable(live.status))) return false
        // Set arithmetic keeps the selection free of duplicates. Removal needs no availability
        // check, so a table that has since become unavailable can still be deselected.
        val next = if (isSelected) selected - tableId else selected + tableId
        _state.update {
            it.copy(
                draft = it.draft.copy(tableIds = next),
                draftErrors = it.draftErrors - ReservationField.Tables,
            )
        }
        return true
    }

    /** Member lookup query: digits only, at most 4; clears the previous lookup error. */
    fun onMemberQuery(value: String) = _state.update {
        it.copy(
            memberQuery = value.filter { c -> c.isDigit() }.take(4),
            memberError = null,
        )
    }


    // =====================================================================
    //  会员反查
    // =====================================================================

    /** 输入手机号后四位反查会员；无命中时提示没有找到会员。 */
    fun searchMember() {
        val suffix = _state.value.memberQuery.trim()
        // The length must be exactly 4 after trimming, so both "123" and "12345" only set the
        // prompt and send no request.
        if (suffix.length != 4) {
            _state.update { it.copy(memberError = "请输入手机号后四位") }
            return
        }
        // A second tap while a search is running returns here with no change to state.
        if (!writeInFlight.begin("reservation-member-search")) return
        _state.update { it.copy(memberSearching = true, memberError = null) }
        launchSession {
            try {
                when (val r = members.lookupMembers(suffix)) {
                    is ApiResult.Ok -> _state.update {
                        it.copy(
                            memberResults = r.value,
                            memberSearching = false,
                            memberError = if (r.value.isEmpty()) "没有找到会员" else null,
                        )
                    }
                    else -> _state.update {
                        it.copy(memberSearching = false, memberError = ErrorMapper.pageMessage(r))
                    }
                }
            } finally {
                // This runs even when the lookup throws or the coroutine is cancelled. Without it
                // the spinner would stay on and the key would stay taken, so every later search
                // would be refused.
                _state.update { it.copy(memberSearching = false) }
                writeInFlight.end("reservation-member-search")
            }
        }
    }

    /** 选定一名会员：记 memberId，结果列表只留该会员并清掉错误提示。 */
    fun selectMember(member: MemberLookupItemDto) = _state.update {
        // The result list is cut down to the chosen member so it keeps showing who is bound.
        it.copy(
            draft = it.draft.copy(memberId = member.memberId),
            memberResults = listOf(member),
            memberError = null,
        )
    }

    /** 清掉已绑会员及反查结果。 */
    fun clearMember() = _state.update {
        // memberQuery and memberError are left as they are.
        it.copy(
            draft = it.draft.copy(memberId = null),
            memberResults = emptyList(),
        )
    }

    // =====================================================================
    //  预留菜品
    // =====================================================================

    /**
     * 加菜：已在表里则 qty+1，否则在末尾追加新行；价取菜单项价格（无法换算时按 0）。
     */
    fun addDish(item: MenuItemDto) {
        // A price that Money cannot convert becomes 0 cents, and the dish is still added.
        val priceCents = Money.toCents(item.price) ?: 0L
        _state.update { current ->
            val existing = current.draft.dishes.firstOrNull { it.menuItemId == item.id }
            // Rows are matched by menuItemId, so adding the same item twice gives one row with qty
            // 2 and keeps the row order.
            val dishes = if (existing != null) {
                current.draft.dishes.map {
                    if (it.menuItemId == item.id) it.copy(qty = it.qty + 1) else it
                }
            } else {
                current.draft.dishes + ReservationDishInput(
                    menuItemId = item.id,
                    itemName = item.name,
                    priceCents = priceCents,
                    qty = 1,
                )
            }
            // The list now has at least one row, so the Dishes error is cleared.
            current.copy(
                draft = current.draft.copy(dishes = dishes),
                draftErrors = current.draftErrors - ReservationField.Dishes,
            )
        }
    }

    /** 改数量(qty<=0 即移除该行); qty 上限 99。 */
    fun setDishQty(menuItemId: String?, qty: Int) {
        if (menuItemId == null) return
        _state.update { current ->
            val dishes = if (qty <= 0) {
                current.draft.dishes.filterNot { it.menuItemId == menuItemId }
            } else {
                current.draft.dishes.map {
                    if (it.menuItemId == menuItemId) it.copy(qty = qty.coerceAtMost(99)) else it
                }
            }
            current.copy(draft = current.draft.copy(dishes = dishes))
        }
    }

    /**
     * This gives the same result as setDishQty(id, 0), and a null id is ignored.
     */
    fun removeDish(menuItemId: String?) {
        if (menuItemId == null) return
        _state.update {
            it.copy(draft = it.draft.copy(dishes = it.draft.dishes.filterNot { d -> d.menuItemId == menuItemId }))
        }
    }

    // =====================================================================
    //  开单
    // =====================================================================

    /**
     * 本地校验草稿（可选桌位取自当前可用性）；校验不过则回填错误，
     * 通过且订金有效时才提交创建。
     */
    fun create() {
        val snapshot = _state.value
        // Only tables whose status is selectable count. If no availability has been loaded, the
        // empty set means the check sees no free table.
        val freeIds = snapshot.createAvailability?.tables
            ?.filter { ReservationStatus.isSelectableTable(it.status) }
            ?.map { it.tableId }
            ?.toSet()
            ?: emptySet()
        val validation = validateReservationDraft(snapshot.draft, freeIds)
        if (!validation.isValid) {
            _state.update {
                it.copy(
                    draftErrors = validation.errors,
                    draftDepositCapCents = validation.depositCapCents,
                )
            }
            return
        }
        // A valid result with no deposit amount stops here, with no state change and no request.
        val depositCents = validation.depositCents ?: return
        // 写操作互斥：已有写请求在途时不重复提交。
        if (!writeInFlight.begin("reservation-write")) return
        // Errors from an earlier attempt are cleared before the new request starts.
        _state.update { it.copy(actionError = null, busy = true) }
        // 请求体与成功后的状态收尾在 createReservationAction。
        createReservationAction(snapshot, depositCents)
    }

    /** 清除创建结果提示，避免重复展示。 */
    fun consumeCreated() = _state.update { it.copy(createdReservationId = null) }

    // =====================================================================
    //  内部工具
    // =====================================================================

    /** 变换草稿并清掉该字段的校验错误。 */
    private fun updateDraft(field: ReservationField, transform: (ReservationDraft) -> ReservationDraft) =
        _state.update {
            // Only the named field's error is removed. For example, a transform under
            // ReservationField.Dishes leaves the errors of every other field shown.
            it.copy(
                draft = transform(it.draft),
                draftErrors = it.draftErrors - field,
            )
        }

    private fun loadCreateAvailability() {
        // The date and session are read before launching so the response can be checked against
        // the draft when it arrives. For example, a lunch request whose reply arrives after the
        // user switched to dinner is discarded, and only the loading flag is cleared.
        val snap = _state.value
        val date = snap.draft.date
        val session = snap.draft.session
        _state.update { it.copy(createLoading = true) }
        launchSession {
            when (val result = reservations.availability(date, session)) {
                is ApiResult.Ok ->
                    _state.update { s ->
                        // 草稿日期或餐段已变更时不采用旧结果。
                        if (s.draft.date == date && s.draft.session == session) {
                            s.copy(createAvailability = result.value, createLoading = false)
                        } else s.copy(createLoading = false)
                    }
                else -> _state.update {
                    // On failure the previous availability stays in place; only the message and
                    // the loading flag change.
                    it.copy(actionError = ErrorMapper.pageMessage(result), createLoading = false)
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
                                it.isActive && it.isAvailable && (!it.stockControlEnabled || (it.stock ?: 0) > 0)
                            },
                            menuLoading = false,
                        )
                    }
                else -> _state.update {
                    // A failed menu load empties the list, so no dish from an earlier load stays
                    // selectable.
                    it.copy(
                        menuItems = emptyList(),
                        actionError = ErrorMapper.pageMessage(result),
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
                it.copy(actionError = "已付订金的预订不能改桌，请取消后重订")
            }
            return
        }
        // Input checks run before the write slot is claimed, so a rejected call never holds it.
        if (tableIds.isEmpty()) {
            _state.update { it.copy(actionError = "请至少选择一个桌台") }
            return
        }
        if (!writeInFlight.begin("reservation-write")) {
            return
        }
        // Old messages are cleared first so a stale error is not shown next to the new outcome.
        _state.update { it.copy(actionError = null, notice = null, busy = true) }
        launchSession { UpdateTablesCoroutine(reserveDate, mealSession, tableIds, this@ReservationViewModel, id)() }
    }

    fun confirm(id: String, plan: ConfirmPlan) {
        val detail = _state.value.detail
        // The table, headcount and deposit checks apply only to a requested reservation; other
        // states send the plan unchecked.
        if (detail?.isRequested == true) {
            if (plan.tableIds.isEmpty()) {
                _state.update { it.copy(actionError = "请至少选择一个桌台") }
                return
            }
            if (plan.headcount < 1) {
                _state.update { it.copy(actionError = "人数必须大于 0") }
                return
            }
            // Zero is allowed, so a confirm with no deposit passes.
            if (plan.depositCents < 0) {
                _state.update { it.copy(actionError = "订金不能为负数") }
                return
            }
        }
        if (!writeInFlight.begin("reservation-write")) {
            return
        }
        _state.update { it.copy(actionError = null, notice = null, busy = true) }
        // The request body is the extension confirm (ReservationConfirm.kt); the member of the same name would win here.
        launchSession { confirmRequest(plan, id) }
    }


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
        _state.update { it.copy(busy = true, actionError = null) }
        launchSession {
            try {
                when (val res = reservations.reject(id, r)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                busy = false,
                                notice = "已拒绝该预订申请",
                                detail = res.value,
                            )
                        }
                        reload(false)
                    }
                    else ->
                        _state.update { it.copy(busy = false, actionError = ErrorMapper.pageMessage(res)) }
                }
            } finally {
                // The busy flag and the in-flight guard are released even when the request throws.
                _state.update { it.copy(busy = false) }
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
        _state.update { it.copy(busy = true, actionError = null) }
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
                                busy = false,
                                notice = if (paid && depAction == "forfeit") "预订已取消，订金已没收" else "预订已取消",
                                detail = res.value,
                            )
                        }
                        reload(false)
                    }
                    else ->
                        _state.update { it.copy(busy = false, actionError = ErrorMapper.pageMessage(res)) }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }


    /** Seats the reservation; on success reports the order and points navigation at its first table. */
    fun seat(id: String, bringDishes: Boolean) {
        // If the key is already held, this returns before any state changes, so the running
        // write's busy flag and messages stay as they are.
        if (!writeInFlight.begin("reservation-write")) return
        // Clears the previous error, message and table target so stale values from an earlier
        // write are not shown or acted on again.
        _state.update {
            it.copy(
                busy = true,
                actionError = null,
                notice = null,
                seatTargetTableId = null,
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
                                notice = "已落座，订单 $orderNoText",
                                busy = false,
                                detail = result.value,
                                seatTargetTableId = tableNo,
                            )
                        }
                        // Called after the success state is published, so the message and table
                        // target are already set.
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(actionError = ErrorMapper.pageMessage(result), busy = false)
                    }
                }
            } finally {
                // Runs on success, failure, exception or cancellation, so busy and the key
                // are always released even when neither branch finished.
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    /**
     * Lets the screen clear the target once it has acted on it, so the same table is not acted on
     * twice.
     */
    fun consumeSeatNavigation() {
        _state.update { it.copy(seatTargetTableId = null) }
    }

    fun complete(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        // Unlike seat, this leaves any earlier notice in place until a success replaces
        // it.
        _state.update { it.copy(busy = true, actionError = null) }
        launchSession {
            try {
                val result = reservations.complete(id)
                when (result) {
                    is ApiResult.Ok -> {
                        _state.update { it.copy(notice = "预订已完成", busy = false) }
                        // Refreshes the detail first, then the list.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(actionError = ErrorMapper.pageMessage(result), busy = false)
                    }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    /**
     * Follows the same flow as complete; only the repository call and the success message differ.
     */
    fun noShow(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        _state.update { it.copy(busy = true, actionError = null) }
        launchSession {
            try {
                val result = reservations.noShow(id)
                when (result) {
                    is ApiResult.Ok -> {
                        _state.update { it.copy(notice = "已标记爽约", busy = false) }
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> _state.update {
                        it.copy(actionError = ErrorMapper.pageMessage(result), busy = false)
                    }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    // ── 创建线上环境定金单 ─────────────────────────────────

    fun createNativeDeposit(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        // Clearing depositPollError here keeps a status left over from an earlier payment from
        // showing next to the new request.
        _state.update {
            it.copy(
                busy = true,
                actionError = null,
                depositPollError = null,
            )
        }
        // The finally block below runs even if the call throws or is cancelled, so busy is
        // reset and the key is always released.
        launchSession {
            try {
                when (val result = reservations.createNativeDeposit(id)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                busy = false,
                                nativeDeposit = result.value,
                                depositPolling = true,
                                depositPollError = null,
                            )
                        }
                        // The deposit is nullable, so polling starts only when the response
                        // carries a deposit id.
                        val depositId = result.value.deposit?.id
                        if (depositId != null) {
                            startDepositPolling(id, depositId)
                        }
                    }
                    else -> {
                        // This write refreshes detail only on failure; a success relies on the
                        // polling started above.
                        _state.update {
                            it.copy(
                                actionError = ErrorMapper.pageMessage(result),
                                busy = false,
                            )
                        }
                        refreshDetail()
                    }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    // ── 登记线下定金 ──────────────────────────────────────

    fun createOfflineDeposit(id: String, amountCents: Long, note: String) {
        // Zero passes this check and only negatives are rejected. For example, -1 sets actionError
        // and returns before begin, so the key is never claimed and needs no release.
        if (amountCents < 0L) {
            _state.update { it.copy(actionError = "订金金额不能为负数") }
            return
        }
        if (!writeInFlight.begin("reservation-write")) return
        _state.update {
            it.copy(
                busy = true,
                actionError = null,
            )
        }
        launchSession {
            try {
                // The note is trimmed before sending, so surrounding whitespace is never stored.
                when (val result = reservations.createOfflineDeposit(id, amountCents, note.trim())) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                notice = "已登记线下订金 ${cn.obnetix.merchant.core.Money.format(result.value.amountCents)}",
                                busy = false,
                            )
                        }
                        // After a recorded deposit, both the detail and the list are reloaded;
                        // guardRefresh is passed as false on this path.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                actionError = ErrorMapper.pageMessage(result),
                                busy = false,
                            )
                        }
                    }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    // ── 订金全额退款 ─────────────────────────

    fun refundDeposit(id: String, depositId: String) {
        if (!writeInFlight.begin("reservation-write")) return
        _state.update {
            it.copy(
                busy = true,
                actionError = null,
            )
        }
        launchSession {
            try {
                // The notice shows refundedCents from the response, not any amount held locally.
                when (val result = reservations.refundDeposit(id, depositId)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                notice = "订金已全额退款 ${cn.obnetix.merchant.core.Money.format(result.value.refundedCents)}",
                                busy = false,
                            )
                        }
                        // This is the same refresh-then-reload order used after an offline
                        // deposit.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                actionError = ErrorMapper.pageMessage(result),
                                busy = false,
                            )
                        }
                    }
                }
            } finally {
                // This repeats the reset that both branches already made, for the case where
                // neither branch finishes.
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }


    fun closeDepositQr() {
        // The job is cancelled before the state is cleared, so a running poll is stopped as the
        // dialog closes.
        depositPollJob?.cancel(); depositPollJob = null
        _state.update { it.copy(nativeDeposit = null, depositPolling = false, depositPollError = null) }
    }

    private fun startDepositPolling(reservationId: String, depositId: String) {
        depositPollJob?.cancel()
        depositPollJob = launchSession {
            var attempts = 0
            var lastError: String? = null
            // Each round sleeps first. For example, 3000 ms and 60 attempts watch the QR for about
            // three minutes before the timeout message.
            while (attempts < maxPollAttempts) {
                delay(pollIntervalMs)
                // Checked after every sleep, so clearing depositPolling elsewhere ends the loop
                // even without a cancel.
                if (!_state.value.depositPolling) return@launchSession
                // Every fifth attempt, stop if the reservation itself is no longer valid.
                if ((attempts + 1) % 5 == 0) {
                    // Because attempts starts at 0, this check runs on rounds 5, 10, 15 and so on,
                    // before that round's deposit query.
                    val detail = reservations.get(reservationId)
                    if (detail is ApiResult.Ok && _state.value.effectiveStatusOf(detail.value) in setOf("expired", "cancelled")) {
                        _state.update { it.copy(notice = "预订已失效，二维码停止收款", nativeDeposit = null, depositPolling = false, depositPollError = null) }
                        openDetail(reservationId); reload(false); return@launchSession
                    }
                }
                when (val result = reservations.deposit(reservationId, depositId)) {
                    // A pending deposit keeps the poll going; any other status ends it.
                    is ApiResult.Ok -> if (result.value.status != "pending") {
                        _state.update {
                            it.copy(
                                notice = if (result.value.status == "paid") "订金已支付 ${Money.format(result.value.amountCents)}" else null,
                                nativeDeposit = null,
                                depositPolling = false,
                                depositPollError = null
                            )
                        }
                        // Only a final status gets here. The detail and list are reloaded so they
                        // show the deposit outcome.
                        refreshDetail(); reload(false); return@launchSession
                    }
                    is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> lastError = ErrorMapper.pageMessage(result)
                }
                // Failed calls do not end polling. They count as an attempt, and the latest error
                // text replaces the generic timeout message.
                attempts++
            }
            // Reached only when attempts run out. nativeDeposit is left as it was, so the QR stays on
            // screen.
            _state.update { it.copy(depositPolling = false, depositPollError = lastError ?: "暂未收到支付结果，请稍后刷新") }
        }
    }

    fun confirmDish(reservationId: String, dishId: String) {
        if (dishId.isBlank()) return
        // The key is per dish, so different dishes can be confirmed at the same time, while repeat
        // taps on the same dish are ignored.
        val busyKey = "reservation-dish-confirm:$dishId"
        if (!writeInFlight.begin(busyKey)) return
        _state.update { it.copy(actionError = null, busy = true) }
        launchSession {
            try {
                when (val result = reservations.confirmDish(reservationId, dishId)) {
                    is ApiResult.Ok -> { _state.update { it.copy(notice = "菜品已确认", busy = false) }; refreshDetail() }
                    else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
                }
            } finally {
                // The finally block runs on success, failure and cancellation, so the busy flag
                // and the in-flight key are always released.
                _state.update { it.copy(busy = false) }
                writeInFlight.end(busyKey)
            }
        }
    }

    fun openInvites(reservationId: String) {
        if (reservationId.isBlank()) return
        inviteReservationId = reservationId
        _state.update { it.copy(actionError = null, notice = null) }
        // The detail is opened only when another reservation is on screen, so the current one is
        // not reloaded.
        if (_state.value.detail?.id != reservationId) openDetail(reservationId)
        reloadInvites(reservationId, clearGuestLink = true)
    }

    fun closeInvites() {
        inviteLoadToken += 1; inviteReservationId = null
        _state.update {
            it.copy(
                actionError = null,
                notice = null,
                invites = emptyList(),
                invitesLoading = false,
                invitesError = null,
                guests = emptyList(),
                guestsLoading = false,
                guestsError = null,
                guestLink = null
            )
        }
    }

    fun refreshInvites() {
        // Takes the id from the open detail first, then from the loaded invites, then the one
        // remembered by openInvites, and stops if none exists. The guest link is kept.
        val reservationId = _state.value.detail?.id ?: _state.value.invites.firstOrNull()?.reservationId ?: inviteReservationId ?: return
        reloadInvites(reservationId, clearGuestLink = false)
    }
    internal fun reloadInvites(reservationId: String, clearGuestLink: Boolean) {
        // The counter is bumped before the load launches, so two back-to-back reloads pass tokens
        // 1 and 2 to their loads, while the field itself ends at 2.
        inviteLoadToken++
        val token = inviteLoadToken
        _state.update {
            it.copy(
                guestsLoading = true,
                guestsError = null,
                invitesLoading = true,
                invitesError = null,
                // The revealed guest link is kept unless the caller asks to clear it.
                guestLink = if (clearGuestLink) null else it.guestLink,
            )
        }
        launchSession { ReloadInvites(token, this@ReservationViewModel, reservationId)() }
    }

    /** Validates the input and creates one invite. */
    fun createInvite(
        reservationId: String,
        title: String,
        hostName: String,
        message: String,
        showDishes: Boolean,
        showSeat: Boolean,
        expiresInDays: Int,
    ) {
        // Limits are checked on the trimmed text, so "  Dinner  " counts as 6 characters, and the
        // trimmed values are the ones sent.
        val normTitle = title.trim()
        val normHost = hostName.trim()
        val normMessage = message.trim()
        if (normTitle.isEmpty()) {
            _state.update { it.copy(actionError = "请填写邀请函标题") }
            return
        }
        if (normTitle.length > 100) {
            _state.update { it.copy(actionError = "邀请函标题最多 100 个字符") }
            return
        }
        if (normHost.length > 50) {
            _state.update { it.copy(actionError = "宴请人最多 50 个字符") }
            return
        }
        if (normMessage.length > 500) {
            _state.update { it.copy(actionError = "寄语最多 500 个字符") }
            return
        }
        // The range is inclusive: 1 and 365 pass, while 0 and 366 fail.
        if (expiresInDays !in 1..365) {
            _state.update { it.copy(actionError = "有效期请填 1–365 天") }
            return
        }
        // Validation runs before this, so bad input never claims the key; when begin returns
        // false, the call returns without touching state.
        if (!writeInFlight.begin("reservation-invite")) return

        _state.update {
            it.copy(
                busy = true,
                actionError = null,
                notice = null,
            )
        }
        createInviteAction(reservationId, normTitle, normHost, normMessage, showDishes, showSeat, expiresInDays)
    }

    /** Revokes one invite and reloads the invites on success. */
    fun revokeInvite(reservationId: String, inviteId: String) {
        // A blank id is ignored without setting any error.
        if (inviteId.isBlank()) return
        if (!writeInFlight.begin("reservation-invite")) return
        _state.update { it.copy(busy = true, actionError = null, notice = null) }
        launchSession {
            try {
                when (val result = reservations.revokeInvite(inviteId = inviteId)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                notice = "邀请函已撤销",
                                busy = false,
                                guestLink = null,
                            )
                        }
                        // guestLink was just set to null above, so clearGuestLink is false here;
                        // the reload starts while this coroutine still holds the write key, which
                        // finally releases afterwards.
                        reloadInvites(reservationId, clearGuestLink = false)
                    }
                    else -> {
                        _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
                    }
                }
            } finally {
                // Runs on every exit, including a thrown error or cancellation, so busy is
                // reset and the key is released even when neither branch completes.
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-invite")
            }
        }
    }

    /** Validates the input and adds one guest to the reservation. */
    fun addGuest(
        reservationId: String,
        name: String,
        phone: String,
        tableId: String?,
        seatLabel: String,
        note: String,
    ) {
        val normDiner = name.trim()
        val normPhone = phone.trim()
        val normSeat = seatLabel.trim()
        val normNote = note.trim()
        if (normDiner.isEmpty()) {
            _state.update { it.copy(actionError = "请填写好友姓名") }
            return
        }
        if (normDiner.length > 50) {
            _state.update { it.copy(actionError = "好友姓名最多 50 个字符") }
            return
        }
        if (normPhone.length > 20) {
            _state.update { it.copy(actionError = "手机号最多 20 个字符") }
            return
        }
        // Table and seat must be set together: tableId "T1" with seat "  " trims to empty and
        // fails here, and a seat with no table fails at the next check.
        if (tableId != null && normSeat.isEmpty()) {
            _state.update { it.copy(actionError = "选择桌台后必须填写座位号") }
            return
        }
        if (tableId == null && normSeat.isNotEmpty()) {
            _state.update { it.copy(actionError = "座位号必须配合桌台一起设置") }
            return
        }
        if (normSeat.length > 20) {
            _state.update { it.copy(actionError = "座位号最多 20 个字符") }
            return
        }
        if (normNote.length > 200) {
            _state.update { it.copy(actionError = "备注最多 200 个字符") }
            return
        }
        // This is the same key that invite create and revoke use, so guest adds and invite writes
        // are gated together by writeInFlight.
        if (!writeInFlight.begin("reservation-invite")) return

        _state.update {
            it.copy(
                busy = true,
                actionError = null,
                notice = null,
            )
        }
        launchSession {
            addGuest(
                nameText = normDiner,
                phoneText = normPhone,
                tableId = tableId,
                seatText = normSeat,
                noteText = normNote,
                reservationId = reservationId,
            )
        }
    }


    fun assignSeat(
        reservationId: String,
        guestId: String,
        tableId: String?,
        seatLabel: String,
    ) {
        // Trimming comes before both checks, so "  A12  " is sent as "A12" (length 3), while 21
        // non-space characters fail the length check.
        val trimmedSeat = seatLabel.trim()
        // A blank guestId returns silently, with no error written to state.
        if (guestId.isBlank()) return
        // A null tableId means the seat is being removed, so an empty seat label is accepted only in
        // that case.
        if (tableId != null && trimmedSeat.isEmpty()) {
            _state.update { it.copy(actionError = ASSIGN_REQUIRED_NOTICE) }
            return
        }
        if (trimmedSeat.length > 20) {
            _state.update { it.copy(actionError = ASSIGN_LENGTH_NOTICE) }
            return
        }
        // All three guest writes use this same key, and a false result from begin drops the call
        // before any state changes.
        if (!writeInFlight.begin("reservation-invite")) return
        _state.update { it.copy(busy = true, actionError = null, notice = null) }
        // 请求体、结果提示与解锁在扩展 assignSeat 里。
        launchSession { assignSeat(tableId = tableId, seatText = trimmedSeat, guestId = guestId, reservationId = reservationId) }
    }

    fun deleteGuest(reservationId: String, guestId: String) {
        if (guestId.isBlank()) return
        if (!writeInFlight.begin("reservation-invite")) return
        _state.update {
            it.copy(
                busy = true,
                actionError = null,
                notice = null,
            )
        }
        launchSession {
            try {
                when (val result = reservations.deleteGuest(guestId)) {
                    is ApiResult.Ok -> {
                        _state.update { current ->
                            current.copy(
                                notice = GUEST_DELETED_NOTICE,
                                busy = false,
                                // Drop the shared link if it belongs to the deleted guest.
                                guestLink = current.guestLink.takeUnless { it?.guestId == guestId },
                            )
                        }
                        reloadInvites(reservationId, clearGuestLink = false)
                    }
                    else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-invite")
            }
        }
    }

    fun guestInvite(guestId: String) {
        // The guest is looked up from the state at call time; if it is not found, GuestLink gets an
        // empty name.
        val guest = _state.value.guests.firstOrNull { it.guest.id == guestId }?.guest
        if (guestId.isBlank()) return
        if (!writeInFlight.begin("reservation-invite")) return
        _state.update { it.copy(busy = true, actionError = null, notice = null) }
        launchSession {
            try {
                when (val result = reservations.guestInvite(guestId)) {
                    is ApiResult.Ok ->
                        _state.update {
                            it.copy(
                                busy = false,
                                guestLink = GuestLink(
                                    guestId = guestId,
                                    guestName = guest?.name.orEmpty(),
                                    guestToken = result.value.guestToken,
                                    link = result.value.link,
                                ),
                            )
                        }
                    else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
                }
            } finally {
                _state.update { it.copy(busy = false) }
                writeInFlight.end("reservation-invite")
            }
        }
    }

    /**
      * Clears the link after the UI has used it, so the link is not shown again.
      */
    fun consumeGuestLink() {
        _state.update { it.copy(guestLink = null) }
    }

    override fun onCleared() {
        sessionJob.cancel()
        depositPollJob?.cancel()
        super.onCleared()
    }
    /**
      * Any status other than "confirmed" or "pending" falls back to UPDATED_NOTICE.
      */
    internal fun confirmNotice(reservation: ReservationDto): String =
        when (reservation.status) {
            "confirmed" -> CONFIRMED_NOTICE
            "pending" -> PENDING_DEPOSIT_NOTICE
            else -> UPDATED_NOTICE
        }

    /**
      * associate keeps the last entry, so if a tableId appears twice its later tableNumber wins.
      */
    internal fun tableNumberMap(availability: AvailabilityDto): Map<String, String> =
        availability.tables.associate { it.tableId to it.tableNumber }

    /**
      * Returns null for Ok and the mapped page message for every other result.
      */
    internal fun ApiResult<*>.pageErrorOrNull(): String? =
        when (this) {
            is ApiResult.Ok -> null
            else -> ErrorMapper.pageMessage(this)
        }

    /**
      * The default map is read from the state when the call is made, so later updates to the state
      * are not reflected in it.
      */
    fun tableLabel(reservation: ReservationDto, numbers: Map<String, String> = _state.value.tableNumbers): String =
        ReservationStatus.tableLabel(reservation, numbers)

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
