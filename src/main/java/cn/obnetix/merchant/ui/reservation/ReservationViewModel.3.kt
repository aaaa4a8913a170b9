/*
 * Keeps the reservation-creation screen state in one MutableStateFlow and changes it only through
 * copy-based updates. Those updates cover looking up a member by phone suffix, editing the
 * reserved dishes and submitting a checked draft. Member search and create each take their own
 * InFlight key and set a busy flag. They run the request inside launchSession, then clear the flag
 * and release the key in finally. create first checks a snapshot locally, then turns each
 * ReservationUnitResult into either a submit error or a created marker.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReservationDishInput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val repository: ReservationRepository,
    private val members: OrderQueryRepository,
) : ViewModel() {

    /**
     * Every method reads and writes this one flow, and update reapplies its copy if another update
     * got in between, so changes made at the same time are not lost.
     */
    private val _state = MutableStateFlow(ReservationUiState())

    /** 写操作在途守门：同一操作键在途时不重复发起。 */
    private val writeInFlight = InFlight()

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
                    name = item.name,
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
                    firstError = validation.firstError(),
                    depositCapCents = validation.depositCapCents,
                )
            }
            return
        }
        // A valid result with no deposit amount stops here, with no state change and no request.
        val depositCents = validation.depositCents ?: return
        // 写操作互斥：已有写请求在途时不重复提交。
        if (!writeInFlight.begin("reservation-write")) return
        // Errors from an earlier attempt are cleared before the new request starts.
        _state.update { it.copy(firstError = null, submitError = null, submitting = true) }
        launchSession {
            try {
            // This copies the draft and member fields as they were when create was called. It is
            // later passed to mergeRepairedCreateDraft together with the live state, which the
            // user may have edited while the request was running.
            val serverCreateFieldSnapshot = ReservationUiState(
                draft = snapshot.draft,
                memberQuery = snapshot.memberQuery,
                memberResults = snapshot.memberResults,
                memberSearching = snapshot.memberSearching,
            )
            // The request is built from the snapshot, not the live state, so edits made after the
            // tap do not change what is sent.
            when (val result = repository.createReservation(buildCreateReservation(snapshot, depositCents))) {
                // Every failure kind is shown through message(), and a blank server text falls
                // back to the default wording.
                ReservationUnitResult.InvalidSchedule,
                ReservationUnitResult.ReservationNotFound,
                ReservationUnitResult.NotPending,
                ReservationUnitResult.NotCheckedIn,
                ReservationUnitResult.NotConfirmed,
                is ReservationUnitResult.Conflict,
                is ReservationUnitResult.DepositPaymentUnresolved,
                is ReservationUnitResult.Failed -> {
                    _state.update { it.copy(submitError = result.message()) }
                }
                ReservationUnitResult.Queued,
                is ReservationUnitResult.Confirmed,
                is ReservationUnitResult.Checkin,
                is ReservationUnitResult.OpenedOrder,
                is ReservationUnitResult.Cancelled,
                is ReservationUnitResult.NoShow -> {
                    // Any result that is not a failure, Queued included, counts as created. The
                    // message returned by the merge becomes submitError, or null clears it.
                    val repairMessage = mergeRepairedCreateDraft(
                        current = _state.value,
                        serverFieldSnapshot = serverCreateFieldSnapshot,
                    )
                    _state.update {
                        it.copy(
                            created = ReservationCreated(result.reservationId(), result.requestId()),
                            submitError = repairMessage,
                        )
                    }
                }
            }
            } finally {
                // This runs on every path, so the submit button unlocks and the reservation-write
                // key is freed even after an exception.
                _state.update { it.copy(submitting = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    /** 清除创建结果提示，避免重复展示。 */
    fun consumeCreated() = _state.update { it.copy(created = null) }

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
}

/** 操作结果对应的提示文案。 */
private fun ReservationUnitResult.message(): String = when (this) {
    // The success kinds at the end all map to one generic completed text, while failure kinds map
    // to fixed text or to the server message.
    ReservationUnitResult.InvalidSchedule -> "预约无法开台或营业时间不可用"
    ReservationUnitResult.ReservationNotFound -> "预约不存在"
    ReservationUnitResult.NotPending -> "只有生效预约可执行该操作"
    ReservationUnitResult.NotCheckedIn -> "只有已入座预约可开通或待确认"
    ReservationUnitResult.NotConfirmed -> "只有已确认预约可待确认"
    is ReservationUnitResult.Conflict -> message.ifBlank { "预约已被其他人处理" }
    is ReservationUnitResult.DepositPaymentUnresolved ->
        message.ifBlank { "预约收款不确定,不能重推" }
    is ReservationUnitResult.Failed -> message.ifBlank { "预约操作失败" }
    ReservationUnitResult.Queued,
    is ReservationUnitResult.Confirmed,
    is ReservationUnitResult.Checkin,
    is ReservationUnitResult.OpenedOrder,
    is ReservationUnitResult.Cancelled,
    is ReservationUnitResult.NoShow,
    -> "预约操作已完成"
}
