/*
 * Drives the checkout screen for one order. On creation it loads the order detail and the active
 * discount schemes. It then keeps a single CheckoutUiState in a StateFlow, and each handler
 * changes it through _state.update, gated by flags derived in that state such as canEditInputs,
 * canScan and canCheckout. Order and member calls go through OrderQueryRepository, and payment
 * calls are wrapped in TerminalRepository.withTerminal. Member and discount writes end by calling
 * loadDetail again, so payable amounts always come back from the server. Any ApiError that means
 * the session is gone is routed to handleSessionLost. Below the class, two pure checkout helpers:
 * one rounds a payable amount down by mode, the other words the hint shown after a failed print.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.isUnauthorized
import cn.obnetix.merchant.data.CheckoutBody
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 收银台一屏态：进入时拉订单详情与优惠方案，负责会员挂/摘、优惠写入、扫码与结账。
 */
class CheckoutViewModel(
    private val orderId: String,
    private val orders: OrderQueryRepository,
    private val terminals: TerminalRepository,
    private val queueTicketForced: Boolean = false,
) : ViewModel() {

    /** 每次加载详情自增；只有最新一次加载的结果会写回状态。 */
    private var loadToken = 0

    /**
     * When queueTicketForced is set, the screen starts with queue-ticket printing on and locked.
     * onPrintQueueTicketChange then refuses to switch it off, and queueTicketForRequest always
     * sends true.
     */
    private val _state = MutableStateFlow(
        if (queueTicketForced) {
            CheckoutUiState(printQueueTicket = true, queueTicketLocked = true)
        } else {
            CheckoutUiState()
        },
    )
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    /**
     * The detail load and the scheme load run at the same time. loadSchemes launches its own
     * coroutine, so init does not wait for it.
     */
    init {
        viewModelScope.launch { loadDetail() }
        loadSchemes()
    }

    fun reload() {
        viewModelScope.launch { loadDetail() }
    }

    private suspend fun loadDetail() {
        // Each call takes a new token so that an older load finishing late cannot overwrite newer
        // data. Example: reload twice, taking tokens 1 and 2; if call 1 returns after call 2
        // began, 1 != 2 and its result is dropped. loading stays true until the newest call writes
        // its result.
        loadToken++
        val token = loadToken
        _state.update { it.copy(loading = true, loadError = null, submitError = null) }
        // A session-dead ApiError is handled whatever the token, because losing the session
        // applies to every load.
        when (val result = orders.detail(orderId)) {
            is ApiResult.Ok -> {
                if (token != loadToken) return
                val detail = result.value
                // A null member id becomes "", the same value the state uses for "no member". So
                // memberChanged is also true when the server has removed the member the screen
                // still shows.
                val memberId = detail.memberId ?: ""
                val memberChanged = memberId != _state.value.memberId
                // When the member changed, the previous member's phone, balance, error and balance
                // switch are cleared. memberBusy turns true only if a new member is present.
                // When the member is unchanged, this write sets memberBusy to false.
                _state.update {
                    it.copy(
                        orderNo = detail.orderNo,
                        orderType = detail.orderType,
                        payStatus = detail.payStatus,
                        payableCents = Money.toCents(detail.payableAmount) ?: 0L,
                        discountCents = Money.toCents(detail.discountAmount) ?: 0L,
                        couponName = detail.couponName,
                        couponDiscountCents = detail.couponDiscountCents,
                        pointsDiscountCents = detail.pointsDiscountCents,
                        loading = false,
                        loadError = null,
                        memberId = memberId,
                        memberName = if (memberId.isBlank()) "" else detail.memberName,
                        // 会员变化时清掉上一位会员的账户信息，等重新拉取
                        memberPhoneMasked = if (memberChanged) "" else it.memberPhoneMasked,
                        memberAvailableCents = if (memberChanged) 0L else it.memberAvailableCents,
                        memberAccountLoaded = if (memberChanged) false else it.memberAccountLoaded,
                        memberBusy = memberChanged && memberId.isNotBlank(),
                        memberError = if (memberChanged) null else it.memberError,
                        useBalance = if (memberChanged) false else it.useBalance,
                        discountSchemeId = detail.discountSchemeId ?: "",
                        discountName = detail.discountName,
                    )
                }
                // Runs in the caller's coroutine, so callers such as detachMember or writeDiscount
                // resume only after the account read has also finished.
                if (memberChanged && memberId.isNotBlank()) {
                    fetchMemberAccount()
                }
            }

            is ApiResult.ApiError -> {
                // Only ApiError can mean an expired session; Network and Parse failures just show
                // loadError.
                if (isSessionDead(result)) {
                    handleSessionLost()
                } else if (token == loadToken) {
                    _state.update { it.copy(loading = false, loadError = ErrorMapper.messageOf(result)) }
                }
            }

            is ApiResult.Network, is ApiResult.Parse -> {
                if (token == loadToken) {
                    _state.update { it.copy(loading = false, loadError = ErrorMapper.messageOf(result)) }
                }
            }
        }
    }

    fun onPayMethodChange(method: CheckoutPayMethod) {
        // Every input handler checks the same canEditInputs gate, so nothing changes while inputs
        // are locked.
        if (!_state.value.canEditInputs) return
        _state.update { it.copy(submitError = null, payMethod = method) }
    }

    /**
     * cashDigits is a whole-number digit string capped at CASH_MAX_DIGITS (6) digits, which
     * matches CASH_MAX_YUAN (999999).
     */
    fun onCashDigit(digit: Char) {
        if (!digit.isDigit() || !canEditCash()) return
        val digits = _state.value.cashDigits
        if (digits.length >= CASH_MAX_DIGITS) return
        // A lone "0" is replaced rather than extended: "0" plus '5' gives "5", and "0" plus '0'
        // stays "0".
        val next = if (digits == "0") digit.toString() else digits + digit
        _state.update { it.copy(cashDigits = next) }
    }

    fun onCashBackspace() {
        if (!canEditCash()) return
        // dropLast on an empty string returns "", so backspace on an empty field does nothing.
        _state.update { it.copy(cashDigits = it.cashDigits.dropLast(1)) }
    }

    fun onCashClear() {
        if (!canEditCash()) return
        _state.update { it.copy(cashDigits = "") }
    }

    /** 快捷收款：按整元写入现金输入。 */
    fun onCashAmount(cents: Long) {
        if (!canEditCash()) return
        // Integer division drops the fen part: 5000 gives "50" and 12345 gives "123". A zero or
        // negative amount clears the field.
        val yuan = (cents / 100).coerceIn(0L, CASH_MAX_YUAN)
        _state.update { it.copy(cashDigits = if (yuan == 0L) "" else yuan.toString()) }
    }

    fun onRoundModeChange(mode: CheckoutRoundMode) {
        // Round mode uses canEditBilling, a separate gate from the input gate.
        if (!_state.value.canEditBilling) return
        _state.update { it.copy(roundMode = mode) }
    }

    private fun canEditCash(): Boolean {
        val current = _state.value
        // Cash keys work only while cash is the chosen method.
        return current.payMethod == CheckoutPayMethod.CASH && current.canEditInputs
    }

    fun onMemberSuffixChange(digits: String) {
        if (!_state.value.canEditInputs) return
        // Non-digits are removed, then the value is cut to four digits: "12a345" becomes "1234".
        // Any edit also clears old candidates and the lookup error, so results never sit next to a
        // suffix they do not belong to.
        val kept = digits.filter { it.isDigit() }.take(MEMBER_SUFFIX_LENGTH)
        _state.update {
            it.copy(memberSuffixDigits = kept, memberCandidates = emptyList(), memberLookupError = null)
        }
    }

    /**
     * The edit gate is applied inside onMemberSuffixChange, which this delegates to.
     */
    fun onMemberSuffixDigit(digit: Char) {
        if (!digit.isDigit()) return
        val current = _state.value.memberSuffixDigits
        if (current.length >= MEMBER_SUFFIX_LENGTH) return
        onMemberSuffixChange(current + digit)
    }

    fun onMemberSuffixBackspace() {
        if (!_state.value.canEditInputs) return
        _state.update {
            it.copy(
                memberSuffixDigits = it.memberSuffixDigits.dropLast(1),
                memberCandidates = emptyList(),
                memberLookupError = null,
            )
        }
    }

    fun onMemberSuffixClear() {
        if (!_state.value.canEditInputs) return
        _state.update {
            it.copy(memberSuffixDigits = "", memberCandidates = emptyList(), memberLookupError = null)
        }
    }

    fun lookupMember() {
        val current = _state.value
        val suffix = current.memberSuffixDigits
        // The format check runs before the busy and edit gates, so a short suffix always gets the
        // prompt message.
        if (!MEMBER_SUFFIX_REGEX.matches(suffix)) {
            _state.update { it.copy(memberLookupError = "请输入手机号后四位") }
            return
        }
        // memberLookupBusy stops a second lookup while one is in flight.
        if (!current.canEditInputs || current.memberLookupBusy) return
        _state.update {
            it.copy(memberCandidates = emptyList(), memberLookupBusy = true, memberLookupError = null)
        }
        viewModelScope.launch {
            val result = orders.lookupMembers(suffix)
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result is ApiResult.Ok) {
                _state.update {
                    it.copy(
                        memberCandidates = result.value,
                        memberLookupBusy = false,
                        memberLookupError = if (result.value.isEmpty()) "未找到该手机号后四位对应的会员" else null,
                    )
                }
            } else {
                _state.update {
                    it.copy(memberLookupBusy = false, memberLookupError = ErrorMapper.messageOf(result))
                }
            }
        }
    }

    fun attachMember(memberId: String) {
        val current = _state.value
        if (!current.canEditInputs || current.memberBusy) return
        // Only an id from the current candidate list is accepted. The candidate is captured now
        // because the list is cleared on success.
        val candidate = current.memberCandidates.firstOrNull { it.memberId == memberId } ?: return
        // memberBusy stays true from here until fetchMemberAccount or the failure branch
        // clears it.
        _state.update { it.copy(memberBusy = true, memberError = null) }
        viewModelScope.launch {
            val result = orders.attachMember(orderId, memberId)
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result is ApiResult.Ok) {
                // The name, masked phone and balance first come from the captured candidate.
                // fetchMemberAccount then replaces the balance with the server value. useBalance
                // is reset so balance payment must be chosen again for the new member.
                _state.update {
                    it.copy(
                        memberSuffixDigits = "",
                        memberCandidates = emptyList(),
                        memberId = candidate.memberId,
                        memberName = candidate.name.ifBlank { "会员" },
                        memberPhoneMasked = candidate.phoneMasked,
                        memberAvailableCents = candidate.availableCents,
                        memberAccountLoaded = false,
                        memberBusy = true,
                        memberError = null,
                        useBalance = false,
                    )
                }
                fetchMemberAccount()
            } else {
                _state.update { it.copy(memberBusy = false, memberError = ErrorMapper.messageOf(result)) }
            }
        }
    }

    fun detachMember() {
        val current = _state.value
        // Detaching does not check canEditInputs. It is blocked only while submitting, while a
        // member operation is busy, or when no member is attached.
        if (current.submitting || current.memberBusy || current.memberId.isBlank()) return
        _state.update { it.copy(memberBusy = true, memberError = null) }
        viewModelScope.launch {
            val result = orders.detachMember(orderId)
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result !is ApiResult.Ok) {
                _state.update { it.copy(memberBusy = false, memberError = ErrorMapper.messageOf(result)) }
                return@launch
            }
            _state.update {
                it.copy(
                    memberSuffixDigits = "",
                    memberCandidates = emptyList(),
                    memberId = "",
                    memberName = "",
                    memberPhoneMasked = "",
                    memberAvailableCents = 0L,
                    memberAccountLoaded = false,
                    memberError = null,
                    useBalance = false,
                )
            }
            // 摘除后回源刷新应收，再解除 busy
            loadDetail()
            // memberBusy is cleared only after loadDetail, including any account fetch it
            // starts, has finished.
            _state.update { it.copy(memberBusy = false) }
        }
    }

    /**
     * Reads the account of the member attached to the order. On failure the balance is zeroed and
     * useBalance is turned off, so a failed read cannot leave balance payment switched on.
     */
    private suspend fun fetchMemberAccount() {
        val result = orders.memberAccount(orderId)
        if (isSessionDead(result)) {
            handleSessionLost()
            return
        }
        if (result is ApiResult.Ok) {
            _state.update {
                it.copy(
                    memberAvailableCents = result.value.availableCents,
                    memberAccountLoaded = true,
                    memberBusy = false,
                    memberError = null,
                )
            }
        } else {
            _state.update {
                it.copy(
                    memberAvailableCents = 0L,
                    memberAccountLoaded = false,
                    memberBusy = false,
                    memberError = ErrorMapper.messageOf(result),
                    useBalance = false,
                )
            }
        }
    }

    fun onUseBalanceChange(enabled: Boolean) {
        val current = _state.value
        if (!current.canEditInputs) return
        // Turning balance use on needs canUseBalance; turning it off only needs the input gate.
        if (enabled && !current.canUseBalance) return
        _state.update { it.copy(useBalance = enabled) }
    }

    fun loadSchemes() {
        // schemesLoading blocks overlapping loads. The function is public so the UI can retry
        // after schemesError.
        if (_state.value.schemesLoading) return
        _state.update { it.copy(schemesLoading = true, schemesError = null) }
        viewModelScope.launch {
            val result = orders.schemes()
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result is ApiResult.Ok) {
                _state.update {
                    it.copy(
                        schemes = result.value.filter { scheme -> scheme.isActive },
                        schemesLoading = false,
                        schemesError = null,
                    )
                }
            } else {
                _state.update { it.copy(schemesLoading = false, schemesError = ErrorMapper.messageOf(result)) }
            }
        }
    }

    fun applyDiscount(schemeId: String) {
        // A blank scheme id is ignored without a request.
        if (schemeId.isBlank()) return
        writeDiscount { orders.applyDiscount(orderId, schemeId) }
    }

    fun removeDiscount() {
        writeDiscount { orders.removeDiscount(orderId) }
    }

    /** 优惠写请求：仅待付且尚未收款时可下发，成功后回源刷新应收。 */
    private fun writeDiscount(block: suspend () -> ApiResult<*>) {
        val current = _state.value
        if (current.submitting || current.discountBusy) return
        // Discounts can change only while the order is pending and no payment is recorded locally
        // in paidCents.
        if (current.payStatus != PAY_STATUS_PENDING || current.paidCents != null) return
        _state.update { it.copy(discountBusy = true, discountError = null) }
        viewModelScope.launch {
            val result = block()
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result is ApiResult.Ok) {
                // discountBusy is released only after the order detail is read again, so the new
                // payable is shown before further edits.
                loadDetail()
                _state.update { it.copy(discountBusy = false) }
            } else {
                _state.update { it.copy(discountBusy = false, discountError = ErrorMapper.messageOf(result)) }
            }
        }
    }

    fun onPrintReceiptChange(enabled: Boolean) {
        if (!_state.value.canEditPrintOptions) return
        _state.update { it.copy(printReceipt = enabled) }
    }

    fun onPrintQueueTicketChange(enabled: Boolean) {
        val current = _state.value
        // Nothing changes while the toggle is hidden.
        if (!current.canEditPrintOptions || !current.showQueueTicketToggle) return
        // 强制打印排队小票时不允许关闭
        if (current.queueTicketLocked && !enabled) return
        _state.update { it.copy(printQueueTicket = enabled) }
    }

    /**
     * A locked ticket is always requested. Otherwise the user's choice counts only while the
     * toggle is shown, so printQueueTicket = true with the toggle hidden sends false.
     */
    private fun queueTicketForRequest(state: CheckoutUiState): Boolean =
        state.queueTicketLocked || (state.printQueueTicket && state.showQueueTicketToggle)

    fun submitScan(code: String) {
        // The scanned code is trimmed, and a blank result is ignored.
        val authCode = code.trim()
        if (authCode.isEmpty()) return
        val current = _state.value
        if (!current.canScan) return
        // Amount, print options and round mode are read before launching, so the request matches
        // what was on screen when the scan was submitted.
        val expectedTotalCents = current.payableCents
        val printReceipt = current.printReceipt
        val roundMode = current.roundMode.wire
        val printQueueTicket = queueTicketForRequest(current)
        _state.update { it.copy(submitting = true, submitError = null) }
        viewModelScope.launch {
            // withTerminal supplies the terminal id. Its result goes through the same session and
            // error handling as the other calls.
            val result = terminals.withTerminal { terminalId ->
                orders.scanPay(
                    orderId = orderId,
                    authCode = authCode,
                    printReceipt = printReceipt,
                    printQueueTicket = printQueueTicket,
                    expectedTotalCents = expectedTotalCents,
                    terminalId = terminalId,
                    roundMode = roundMode,
                )
            }
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result is ApiResult.Ok) {
                // A scan payment records wechatAmountCents as paid. No balance is used and there
                // is no cash change, so change stays null.
                _state.update {
                    it.copy(
                        submitting = false,
                        submitError = null,
                        paidCents = result.value.wechatAmountCents,
                        paidBalanceCents = 0L,
                        paidChangeCents = null,
                        printResult = result.value.print,
                        queueTicketResult = result.value.queueTicket,
                    )
                }
            } else {
                _state.update { it.copy(submitting = false, submitError = ErrorMapper.messageOf(result)) }
            }
        }
    }

    fun submitCheckout() {
        val current = _state.value
        if (!current.canCheckout) return
        // Checkout needs a rounded paid amount. That value is also the fallback if the later
        // re-read cannot confirm what was paid.
        val paidAfterRounding = current.paidAfterRoundingCents ?: return
        val expectedTotalCents = current.payableCents
        val isCash = current.showCashPad
        val cashInputCents = current.cashInputCents
        // CheckoutBody is built from positional arguments, so their order must match its
        // constructor.
        val checkoutBody = CheckoutBody(
            current.checkoutPayType,
            current.roundMode.wire,
            expectedTotalCents,
            current.printReceipt,
            "",
            queueTicketForRequest(current),
            current.useBalanceEffective,
        )
        _state.update { it.copy(submitting = true, submitError = null) }
        viewModelScope.launch {
            val result = terminals.withTerminal { terminalId ->
                orders.checkout(orderId, checkoutBody.copy(terminalId = terminalId.orEmpty()))
            }
            if (isSessionDead(result)) {
                handleSessionLost()
                return@launch
            }
            if (result !is ApiResult.Ok) {
                _state.update { it.copy(submitting = false, submitError = ErrorMapper.messageOf(result)) }
                return@launch
            }
            // An Ok reply that is not marked paid leaves the order unpaid on screen and asks for a
            // refresh.
            if (!result.value.paid) {
                _state.update {
                    it.copy(submitting = false, submitError = "服务端未确认收款，请刷新应收后重试")
                }
                return@launch
            }
            // The order is read again to take the amount the server recorded; the local amount is
            // used only as a fallback.
            val paid = readPaidSnapshot(paidAfterRounding, result.value.balanceUsedCents)
            // Change is based on the part not covered by balance. Example: paid 8800 with 3000
            // from balance gives cashPaid 5800, and a cash input of 10000 gives change 4200.
            // Change is not shown for non-cash or already-paid orders.
            val cashPaid = (paid.cents - paid.balanceCents).coerceAtLeast(0L)
            _state.update { state ->
                state.copy(
                    submitting = false,
                    submitError = null,
                    paidCents = paid.cents,
                    paidBalanceCents = paid.balanceCents,
                    paidChangeCents = if (isCash && !result.value.alreadyPaid) {
                        (cashInputCents - cashPaid).coerceAtLeast(0L)
                    } else {
                        null
                    },
                    paidAlreadyPaid = result.value.alreadyPaid,
                    paidAmountIsEstimated = paid.estimated,
                    printResult = result.value.print,
                    queueTicketResult = result.value.queueTicket,
                )
            }
        }
    }

    /** 结账后回读详情取服务端实收；读不到或未确认时用本地估算值兜底。 */
    private suspend fun readPaidSnapshot(fallbackPaidCents: Long, fallbackBalanceCents: Long): PaidSnapshot {
        val result = orders.detail(orderId)
        val detail = if (result is ApiResult.Ok) result.value else null
        // If the read fails or the status is not success, the local figures are returned and
        // marked as estimated.
        if (detail == null || detail.payStatus != PAY_STATUS_SUCCESS) {
            return PaidSnapshot(fallbackPaidCents, fallbackBalanceCents.coerceAtLeast(0L), true)
        }
        // paidAmount is tried first, then payAmountCents, and each counts only if it is greater
        // than zero. Balance is then clamped to 0..serverPaid, so a balancePaidCents of 6000
        // against a serverPaid of 5000 is reported as 5000.
        val serverPaid = Money.toCents(detail.paidAmount)?.takeIf { it > 0L }
            ?: detail.payAmountCents.takeIf { it > 0L }
            ?: return PaidSnapshot(fallbackPaidCents, fallbackBalanceCents.coerceAtLeast(0L), true)
        return PaidSnapshot(serverPaid, detail.balancePaidCents.coerceIn(0L, serverPaid), false)
    }

    /**
     * Only an ApiError can end the session, either because it is unauthorized or because
     * ErrorMapper says a new login is needed.
     */
    private fun isSessionDead(result: ApiResult<*>): Boolean =
        result is ApiResult.ApiError && (result.isUnauthorized() || ErrorMapper.needsRelogin(result))

    private fun handleSessionLost() {
        // Runs only once. It clears loading and submitting so no spinner stays up after the
        // session is gone.
        if (_state.value.sessionLost) return
        _state.update {
            it.copy(
                loading = false,
                loadError = null,
                submitting = false,
                submitError = null,
                sessionLost = true,
            )
        }
    }

    /**
     * estimated is true when the paid figures came from local fallback values instead of the
     * server's order record.
     */
    private data class PaidSnapshot(val cents: Long, val balanceCents: Long, val estimated: Boolean)

    companion object {
        /**
         * Six cash digits and a cap of 999999 yuan describe the same limit, for typed input and
         * for quick amounts.
         */
        private const val CASH_MAX_DIGITS = 6
        private const val CASH_MAX_YUAN = 999_999L
        const val MEMBER_SUFFIX_LENGTH = 4
        const val ORDER_TYPE_QUEUE = "queue"
        /**
         * Compared with the payStatus in order detail: discount writes need pending, and
         * readPaidSnapshot needs success.
         */
        const val PAY_STATUS_PENDING = "pending"
        const val PAY_STATUS_SUCCESS = "success"
        const val SUCCESS_CONFIRM_MILLIS = 3000L
        /**
         * Requires exactly four digits and nothing else before lookupMembers is called.
         */
        private val MEMBER_SUFFIX_REGEX = Regex("^\\d{4}$")

        /** 现金快捷收款档位（分）。 */
        val QUICK_CASH_CENTS: List<Long> = listOf(5000L, 10000L, 20000L)
    }
}


/**
 * Truncates toward zero, so 12345 becomes 12300 under YUAN and 12000 under TEN. Under TEN, 950
 * becomes 0, so the result is null.
 */
fun roundedPaidCents(payableCents: Long, mode: CheckoutRoundMode): Long? {
    if (payableCents <= 0) return null
    val paid = when (mode) {
        CheckoutRoundMode.NONE -> payableCents
        CheckoutRoundMode.YUAN -> payableCents / 100L * 100L
        CheckoutRoundMode.TEN -> payableCents / 1000L * 1000L
    }
    return paid.takeIf { it > 0L }
}

fun reprintHintFor(result: PrintResultDto?, label: String): String? {
    if (result == null || !result.requested || result.ok) return null
    val reason = result.error?.takeIf { it.isNotBlank() }
    return if (reason != null) "$label 未打印：$reason（可在订单详情补打）"
    else "$label 未打印（可在订单详情补打）"
}
