/*
 * Holds the checkout screen's immutable state, with every amount in cents, and derives from it the
 * figures and on/off flags the screen reads. The payable total runs through rounding by roundMode,
 * then an optional member balance deduction, to give the amount due and, for cash, the change. The
 * gates canScan, canCheckout and the canEdit* family all require a loaded, pending, unpaid order
 * with no submit running and a live session. Every derived value is a getter, so it is recomputed
 * from the current fields on each read of a copied state.
 */
package cn.obnetix.merchant.ui.checkout

import cn.obnetix.merchant.data.DiscountSchemeDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.PrintResultDto

/**
 * 结账页 UiState：金额一律按 cents。
 */
data class CheckoutUiState(
    val orderNo: String = "",
    val orderType: String = "",
    val payStatus: String = "",
    val payableCents: Long = 0L,
    val discountCents: Long = 0L,
    val couponName: String = "",
    val couponDiscountCents: Long = 0L,
    val pointsDiscountCents: Long = 0L,
    val loading: Boolean = true,
    val loadError: String? = null,
    val printReceipt: Boolean = true,
    /** 取餐单打印开关。仅 order_type=queue 时显示开关；默认 false。 */
    val printQueueTicket: Boolean = false,
    /** true 时锁住取餐单 Switch（见 [canEditQueueTicket]）。 */
    val queueTicketLocked: Boolean = false,
    val submitting: Boolean = false,
    val submitError: String? = null,
    val paidCents: Long? = null,
    val paidBalanceCents: Long = 0L,
    val paidChangeCents: Long? = null,
    val paidAlreadyPaid: Boolean = false,
    val paidAmountIsEstimated: Boolean = false,
    val printResult: PrintResultDto? = null,
    val queueTicketResult: PrintResultDto? = null,
    val sessionLost: Boolean = false,
    /** 选择的支付方式，[canScan] / [canCheckout] 直接看它。 */
    val payMethod: CheckoutPayMethod = CheckoutPayMethod.QRCODE,
    /** 现金 path 输入的收款金额数字串（单位元，由 numeric keypad 编辑）。 */
    val cashDigits: String = "",
    /** 总额取整模式，取整结果见 [paidAfterRoundingCents]，差额见 [roundOffCents]。 */
    val roundMode: CheckoutRoundMode = CheckoutRoundMode.NONE,
    val memberSuffixDigits: String = "",
    val memberCandidates: List<MemberLookupItemDto> = emptyList(),
    val memberLookupBusy: Boolean = false,
    val memberLookupError: String? = null,
    val memberId: String = "",
    val memberName: String = "",
    val memberPhoneMasked: String = "",
    val memberAvailableCents: Long = 0L,
    val memberAccountLoaded: Boolean = false,
    val memberBusy: Boolean = false,
    val memberError: String? = null,
    val useBalance: Boolean = false,
    val discountSchemeId: String = "",
    val discountName: String = "",
    val schemes: List<DiscountSchemeDto> = emptyList(),
    val schemesLoading: Boolean = false,
    val schemesError: String? = null,
    val discountBusy: Boolean = false,
    val discountError: String? = null,
) {
    // A non-null paidCents marks payment as done, and it also closes every gate below, since each
    // one requires paidCents == null.
    val success: Boolean get() = paidCents != null
    // The queue ticket switch is shown only when orderType is exactly "queue"; any other value
    // hides it.
    val showQueueTicketToggle: Boolean get() = orderType == "queue"
    // Scanning and cash checkout share the submitting and submitError fields, so a scan in flight
    // also blocks checkout and editing.
    val scanning: Boolean get() = submitting
    val scanError: String? get() = submitError

    /** 非扫码支付时显示会员区。 */
    val showMemberSection: Boolean get() = payMethod != CheckoutPayMethod.QRCODE

    /** 仅现金支付显示 numeric keypad。 */
    val showCashPad: Boolean get() = payMethod == CheckoutPayMethod.CASH

    /** 现金 keypad 输入换算成 cents（空 / 无法解析 → 0）。 */
    val cashInputCents: Long get() = cashDigits.toLongOrNull()?.let { it * 100L } ?: 0L

    /** 按 [roundMode] 取整后实际要收的总额（cents）。 */
    val paidAfterRoundingCents: Long? get() = roundedPaidCents(payableCents, roundMode)

    /** 取整差额；无取整结果时为 0。 */
    val roundOffCents: Long get() =
        paidAfterRoundingCents?.let { payableCents - it } ?: 0L

    // The balance is usable only off QRCODE, with a member chosen whose account has loaded without
    // error and no member request running.
    val canUseBalance: Boolean
        get() = canEditInputs &&
            showMemberSection &&
            memberId.isNotBlank() &&
            !memberBusy &&
            memberAccountLoaded &&
            memberError == null

    // The useBalance flag is kept as the user set it but counts only while canUseBalance holds, so
    // the deduction drops out and can return without the flag being cleared.
    val useBalanceEffective: Boolean get() = useBalance && canUseBalance
    // The deduction is capped at the rounded total: available 5000 against 3000 gives 3000, and
    // available 1200 gives 1200. When the rounded total is null the deduction is 0.
    val balanceDeductionCents: Long
        get() = if (useBalanceEffective) paidAfterRoundingCents?.let { minOf(memberAvailableCents, it).coerceAtLeast(0L) } ?: 0L else 0L
    // Due is the rounded total minus the deduction, never below 0, so 3000 - 1200 gives 1800; if
    // rounding yields null it falls back to the unrounded payableCents.
    val dueCents: Long
        get() = paidAfterRoundingCents?.let { (it - balanceDeductionCents).coerceAtLeast(0L) } ?: payableCents
    // Change can be negative: cash "15" gives 1500 - 1800 = -300. canCheckout refuses a negative
    // result whenever the cash pad is shown.
    val changeCents: Long
        get() = cashInputCents - dueCents

    /** 提交用的 pay_type：现金与会员都按 cash。 */
    val checkoutPayType: String get() = when (payMethod) {
        CheckoutPayMethod.QRCODE -> "qrcode"
        // MEMBER and CASH both submit "cash", so this value alone does not tell them apart.
        CheckoutPayMethod.CASH, CheckoutPayMethod.MEMBER -> "cash"
    }

    // Scanning needs a positive payable and a non-null rounded total, so an order of zero can be
    // neither scanned nor checked out.
    val canScan: Boolean
        get() = !loading &&
            loadError == null &&
            payStatus == "pending" &&
            payableCents > 0L &&
            paidAfterRoundingCents != null &&
            payMethod == CheckoutPayMethod.QRCODE &&
            !submitting &&
            paidCents == null &&
            !sessionLost

    // Unlike scanning, this path also waits for discount and member requests, needs a member id
    // for MEMBER, and needs enough cash for dueCents when the pad is shown.
    val canCheckout: Boolean
        get() = !loading &&
            loadError == null &&
            payStatus == "pending" &&
            payableCents > 0L &&
            paidAfterRoundingCents != null &&
            payMethod != CheckoutPayMethod.QRCODE &&
            !submitting &&
            !discountBusy &&
            !memberBusy &&
            paidCents == null &&
            !sessionLost &&
            (payMethod != CheckoutPayMethod.MEMBER || memberId.isNotBlank()) &&
            (!showCashPad || cashInputCents >= dueCents)

    /** 输入可编辑的通用 gate（不依赖具体 pay_type）。 */
    val canEditInputs: Boolean
        get() = !loading &&
            loadError == null &&
            payStatus == "pending" &&
            !submitting &&
            paidCents == null &&
            !sessionLost

    /** 打印 Switch 可编辑（取餐单另由 [canEditQueueTicket] 控制）。 */
    val canEditPrintOptions: Boolean get() = canEditInputs

    /** 取餐单 Switch：[queueTicketLocked] 时不可切换。 */
    val canEditQueueTicket: Boolean get() = canEditPrintOptions && !queueTicketLocked

    /** 折扣 / 会员处理中时同样禁改。 */
    val canEditBilling: Boolean
        get() = canEditInputs && !discountBusy && !memberBusy

    // Each hint is built from its own print result together with the label of that ticket.
    val printReprintHint: String? get() = reprintHintFor(printResult, "结账票")
    val queueTicketReprintHint: String? get() = reprintHintFor(queueTicketResult, "等餐号票")

    /** 实际收现金（= paid - balance，不小于 0）。 */
    val paidCashCents: Long get() = ((paidCents ?: 0L) - paidBalanceCents).coerceAtLeast(0L)
}
