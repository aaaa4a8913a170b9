/*
 * Holds editable booking form fields with defaults, and derives the dish subtotal from the
 * selected dish list. Below it, the draft's checks: one error message per field, plus the deposit
 * figures the form shows (the cap is the dish total when dishes are pre-ordered, the system
 * maximum otherwise; `today` and `maxDepositCents` have defaults, so tests can fix both).
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.ReservationDishInput
import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * 创建预约草稿。
 */
data class ReservationDraft(
    val date: String = "",
    val session: String = "lunch",
    val contactName: String = "",
    val contactPhone: String = "",
    val arrivalTime: String = "18:00",
    val headcount: Int = 8,
    val tableIds: Set<String> = emptySet(),
    val dishes: List<ReservationDishInput> = emptyList(),
    val depositText: String = "0",
    val note: String = "",
    val tablePreference: String = "",
    val memberId: String? = null,
) {
    /**
     * Recomputed on every read: price 1500 × qty 2 plus 800 × qty 1 gives 3800 cents.
     */
    val dishTotalCents: Long get() = dishes.sumOf { it.priceCents * it.qty }
    val hasDishes: Boolean get() = dishes.isNotEmpty()
}

/** 定金上限（分）：有预点菜取 dishTotalCents，无预点取系统最大定金。 */
fun depositCapCents(
    dishTotalCents: Long,
    hasDishes: Boolean,
    maxDepositCents: Long = 500000L,
): Long = if (hasDishes) dishTotalCents else maxDepositCents

/**
 * 预订单校验（纯函数，可单测）。
 *
 * [selectableTableIds] = 可选台位；草稿中的台位必须包含其中，否则判占用。定金上限随预点菜联动。
 */
fun validateReservationDraft(
    draft: ReservationDraft,
    selectableTableIds: Set<String>,
    today: LocalDate = BeijingTime.today(),
    maxDepositCents: Long = 500000L,
): ReservationValidation {
    // Each `when` below stops at its first failing rule, so every field gets at most one message.
    val errors = mutableMapOf<ReservationField, String>()

    val date = draft.date.trim()
    // Parsing runs only on non-empty text, and a parse failure becomes null. This lets the `when`
    // below tell a missing date apart from a badly formatted one.
    val parsedDate = date.takeIf { it.isNotEmpty() }?.let {
        try { LocalDate.parse(it) } catch (_: DateTimeParseException) { null }
    }
    when {
        date.isEmpty() -> errors[ReservationField.Date] = "请选择预订日期"
        parsedDate == null -> errors[ReservationField.Date] = "日期格式应为 YYYY-MM-DD"
        // isBefore is strict, so today's date passes.
        parsedDate.isBefore(today) -> errors[ReservationField.Date] = "日期不能早于今天"
    }

    // The session must be exactly "lunch" or "dinner". It is compared as-is, without trimming or
    // case folding.
    if (draft.session != "lunch" && draft.session != "dinner") {
        errors[ReservationField.Session] = "请选择午市或晚市"
    }

    val name = draft.contactName.trim()
    when {
        name.isEmpty() -> errors[ReservationField.ContactName] = "请填写联系人"
        name.length > 50 -> errors[ReservationField.ContactName] = "联系人不能超过 50 个字符"
    }

    val phone = draft.contactPhone.trim()
    when {
        phone.isEmpty() -> errors[ReservationField.ContactPhone] = "请填写联系电话"
        phone.length > 20 -> errors[ReservationField.ContactPhone] = "联系电话不能超过 20 个字符"
    }

    val arrival = draft.arrivalTime.trim()
    when {
        arrival.isEmpty() -> errors[ReservationField.ArrivalTime] = "请选择到店时间"
        // This is a strict 24-hour two-digit pattern. "09:30" and "23:59" pass, while "9:30" and
        // "24:00" fail.
        !Regex("^([01]\\d|2[0-3]):[0-5]\\d$").matches(arrival) ->
            errors[ReservationField.ArrivalTime] = "到店时间格式应为 HH:mm"
    }

    if (draft.headcount < 1) {
        errors[ReservationField.Headcount] = "人数必须大于 0"
    }

    when {
        draft.tableIds.isEmpty() -> errors[ReservationField.Tables] = "请至少选择一个桌台"
        // Any selected id outside the selectable set is reported as occupied. An empty selectable
        // set therefore rejects every selection.
        draft.tableIds.any { it !in selectableTableIds } ->
            errors[ReservationField.Tables] = "有桌台已被占用，请刷新占用图后重选"
    }

    // All dish rows share one message, so the error does not say which row failed.
    if (draft.dishes.any { it.itemName.isBlank() || it.qty < 1 || it.priceCents < 0 }) {
        errors[ReservationField.Dishes] = "预点菜品数据不完整"
    }

    val cap = depositCapCents(draft.dishTotalCents, draft.hasDishes, maxDepositCents)
    val depositText = draft.depositText.trim()
    // Blank deposit text means a zero deposit, not an error. Only non-empty text can produce the
    // null format error.
    val depositCents = if (depositText.isEmpty()) 0L else Money.parseYuan(depositText)
    when {
        depositCents == null -> errors[ReservationField.Deposit] = "订金金额格式不正确（最多两位小数）"
        // With pre-ordered dishes, a dish total of 12000 cents caps the deposit at 12000, so a
        // deposit of 15000 cents is rejected. A dish total of 0 rejects any positive deposit.
        depositCents > cap -> errors[ReservationField.Deposit] = "订金不能超过 ${Money.format(cap)}"
    }

    // depositCents is returned even when a deposit error was recorded, and it is null when the
    // text failed to parse.
    return ReservationValidation(
        errors = errors,
        depositCents = depositCents,
        dishTotalCents = draft.dishTotalCents,
        depositCapCents = cap,
    )
}
