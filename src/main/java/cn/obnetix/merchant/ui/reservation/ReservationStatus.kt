/*
 * Maps raw reservation, session, source, deposit and table codes to Chinese labels and StatusTone
 * values, and decides which actions a screen may offer. Most action checks take the effective
 * status. Callers first pass the stored status and hold expiry through effectiveStatus, which
 * turns a lapsed pending hold into expired. Date helpers rely on banquetDateLabel for the ISO day
 * and on the Beijing clock for relative hints. Unknown codes fall back to the raw string or a
 * placeholder instead of failing.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.data.ReservationDepositDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.banquet.banquetDateLabel
import cn.obnetix.merchant.ui.common.StatusTone
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Pure display helpers for reservations — keeps screens free of logic. */
object ReservationStatus {
    const val LUNCH = "lunch"
    const val DINNER = "dinner"

    /**
     * Unrecognised non-blank codes are shown as they are; only a blank status gets the unknown
     * placeholder.
     */
    fun label(status: String) = when (status) {
        "requested" -> "待处理"
        "pending" -> "待确认"
        "confirmed" -> "已确认"
        "seated" -> "已落座"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        "rejected" -> "已拒绝"
        "no_show" -> "爽约"
        "expired" -> "已失效"
        else -> status.ifBlank { "未知状态" }
    }

    /**
     * Any status not listed, including expired, rejected, cancelled and no_show, gets MUTED.
     */
    fun tone(status: String): StatusTone = when (status) {
        "requested", "pending" -> StatusTone.PENDING_PAY
        "confirmed", "seated" -> StatusTone.DINING
        "completed" -> StatusTone.IDLE
        else -> StatusTone.MUTED
    }

    /** Status as displayed/processed: a `pending` whose hold has lapsed is `expired`. */
    fun effectiveStatus(status: String, holdExpiresAt: String?, now: Instant = Instant.now()): String {
        // Only pending carries a hold; every other status passes through unchanged.
        if (status != "pending") return status
        // A missing, blank or unparseable expiry means the hold is treated as still active.
        val deadline = parseInstant(holdExpiresAt) ?: return status
        // The comparison is strict, so a deadline exactly equal to now stays pending. For example,
        // a hold at 12:00:00Z checked at 12:00:01Z gives expired.
        return if (deadline.isBefore(now)) "expired" else status
    }

    /** 午市 / 晚市. */
    fun sessionLabel(session: String) = when (session) {
        LUNCH -> "午市"
        DINNER -> "晚市"
        else -> session
    }

    /** Where a reservation booking came from. */
    fun sourceLabel(source: String) = when (source) {
        "miniprogram" -> "小程序"
        "app" -> "门店"
        "chain" -> "连锁端"
        else -> source
    }

    /** 订金状态. */
    fun depositStatusLabel(status: String) = when (status) {
        "none" -> "无订金"
        "pending" -> "待支付"
        "paid" -> "已支付"
        "refunded" -> "已退款"
        "forfeited" -> "已没收"
        "cancelled" -> "已取消"
        else -> status.ifBlank { "—" }
    }

    /** 收款渠道. */
    fun depositChannelLabel(channel: String) = when (channel) {
        "offline" -> "线下"
        "native" -> "扫码"
        "jsapi" -> "小程序"
        else -> channel
    }

    /** Display a reservation's date, using the banquet date label. */
    fun dateLabel(raw: String?): String = banquetDateLabel(raw)

    /** For an invitation to prospective guests: give a readable day ("2026-07-02 周四")
     *  while still never using a timezone-derived 今天/明天 word. */
    fun invitationDateLabel(raw: String?): String {
        // banquetDateLabel gives "—" when there is no date, and that dash is returned untouched.
        val iso = banquetDateLabel(raw)
        if (iso == "—") return iso
        return try {
            // Locale.CHINA renders EEE as the short weekday, so 2026-07-02 becomes "2026-07-02
            // 周四".
            LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("yyyy-MM-dd EEE", Locale.CHINA))
        } catch (_: DateTimeParseException) {
            // If the label is not a plain ISO date, it is shown exactly as banquetDateLabel
            // produced it.
            iso
        }
    }

    /** Short day hint relative to [today] (Beijing clock by default): 今天/明天/后天, else M月d日.
     *  A date that can't be parsed is returned unchanged. */
    fun dayHint(date: String, today: LocalDate = BeijingTime.today()): String {
        // Expects ISO yyyy-MM-dd; any other input is returned as given.
        val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
        // The day count is signed, so a past date gives a negative diff and falls to the M月d日
        // form. For example, with today at 2026-07-01, a date of 2026-07-03 gives 2, which shows
        // 后天.
        val diff = ChronoUnit.DAYS.between(today, d)
        return when {
            diff == 0L -> "今天"
            diff == 1L -> "明天"
            diff == 2L -> "后天"
            else -> "${d.monthValue}月${d.dayOfMonth}日"
        }
    }

    /** Label a floor-plan table by its status. */
    fun tableStatusLabel(status: String) = when (status) {
        "free" -> "空闲"
        "held" -> "占位"
        "locked" -> "锁台"
        "confirmed" -> "已确认"
        "occupied" -> "就餐中"
        else -> status.ifBlank { "未知" }
    }

    /**
     * Statuses not listed, including locked, get MUTED.
     */
    fun tableTone(status: String): StatusTone = when (status) {
        "free" -> StatusTone.IDLE
        "held" -> StatusTone.PENDING_PAY
        "confirmed" -> StatusTone.DINING
        "occupied" -> StatusTone.OVERDUE
        else -> StatusTone.MUTED
    }

    /** A table can be picked if it's free or locked. */
    fun isSelectableTable(status: String) = status == "free" || status == "locked"

    /** Allow toggling a row if it's already selected (so it can be deselected) or selectable. */
    fun canToggleTable(status: String, selected: Boolean) = selected || isSelectableTable(status)

    /**
     * These checks expect the output of effectiveStatus. A pending booking whose hold has lapsed
     * arrives as expired and so can no longer be confirmed or cancelled.
     */
    fun canConfirm(effective: String) = effective == "requested" || effective == "pending"
    fun canReject(effective: String) = effective == "requested"
    fun canCancel(effective: String) =
        effective == "requested" || effective == "pending" || effective == "confirmed"

    /** Tables can be changed for a pending or confirmed reservation, but not once the
     *  订金 is paid. */
    fun canChangeTables(effective: String, depositStatus: String): Boolean =
        (effective == "pending" || effective == "confirmed") && depositStatus != "paid"

    /** Seatable once confirmed AND a table is assigned. */
    fun canSeat(effective: String, tableCount: Int) = effective == "confirmed" && tableCount > 0
    /**
     * Takes the stored status; effectiveStatus only changes pending, so for seated the stored and
     * effective values are the same.
     */
    fun canComplete(status: String) = status == "seated"
    fun canNoShow(effective: String) = effective == "pending" || effective == "confirmed"
    fun canManageInvites(effective: String) = effective == "pending" || effective == "confirmed"

    /** 收订金 only from a pending reservation with a deposit amount that isn't paid yet. */
    fun canCollectDeposit(effective: String, depositCents: Long, depositStatus: String): Boolean =
        effective == "pending" && depositCents > 0 && (depositStatus == "none" || depositStatus == "pending")

    /**
     * True when at least one paid deposit still has an unrefunded balance. For example, 10000 paid
     * with 4000 refunded leaves 6000, so a refund is allowed. An empty list gives false.
     */
    fun canRefund(deposits: List<ReservationDepositDto>): Boolean =
        deposits.any { it.status == "paid" && it.refundedCents < it.amountCents }

    /** A dish can be confirmed if it isn't yet and the reservation hasn't ended. */
    fun canConfirmDish(effective: String, confirmed: Boolean): Boolean = !confirmed &&
        effective != "completed" && effective != "cancelled" && effective != "rejected" &&
        effective != "no_show" && effective != "expired"

    /** 已付的订金退款 vs 没收 must be explicit when cancelling. */
    fun cancelNeedsDepositAction(depositStatus: String): Boolean = depositStatus == "paid"

    /**
     * These are the two choices a cancel must carry whenever cancelNeedsDepositAction returns
     * true.
     */
    const val DEPOSIT_ACTION_REFUND = "refund"
    const val DEPOSIT_ACTION_FORFEIT = "forfeit"

    /** Human label for a reservation's assigned table(s): its table number if mapped, else 「桌台」;
     *  「未选桌台」 when none are assigned. */
    fun tableLabel(reservation: ReservationDto, numbers: Map<String, String>): String {
        // An empty table list returns early, before any number lookup.
        if (reservation.tables.isEmpty()) return "未选桌台"
        // Tables are joined in list order with the Chinese enumeration comma. A table missing from
        // numbers, or mapped to a blank number, shows the generic 桌台; for example, A→"3" with B
        // unmapped gives "3、桌台".
        return reservation.tables.joinToString("、") { row ->
            numbers[row.tableId]?.takeIf { it.isNotBlank() } ?: "桌台"
        }
    }

    /** Dish progress as 「已确认/总数」, or null when there are no dishes set for this booking. */
    fun dishProgress(reservation: ReservationDto): Pair<Int, Int>? {
        // Returns null rather than 0 to 0, so callers can hide the progress display entirely.
        if (reservation.dishes.isEmpty()) return null
        val confirmed = reservation.dishes.count { it.isConfirmed }
        // For example, 5 dishes with 2 confirmed gives (2, 5).
        return confirmed to reservation.dishes.size
    }

    /** Default deposit ceiling (¥5000). */
    const val DEFAULT_DEPOSIT_MAX_CENTS = 500_000L
}
