/*
 * Converts a server table record, an optional order summary and the current time into the cashier
 * screen's table model, whose getters then decide whether a temporary table can be added and
 * whether the table can be grouped.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.TableDto

/**
 * The factory never sets tempCount, so models it builds keep 0 there.
 */
data class TableUi(
    val id: String,
    val number: String,
    val capacity: Int,
    val area: String = "",
    val status: TableStatus,
    val currentOrderId: String?,
    val currentAmountCents: Long,
    val activeItemCount: Int,
    val diningMinutes: Long?,
    val isTemporary: Boolean = false,
    val parentTableId: String? = null,
    /** 主桌视角下挂着的临时桌数。 */
    val tempCount: Int = 0,
    val guestCount: Int = 0,
    val isLocked: Boolean = false,
    /** 并台主桌 id；null=未并台 */
    val groupId: String? = null,
    /** server 原始桌台状态字符串（如 "free"）。 */
    val serverStatus: String = "free",
    // 以下宴会字段从 TableDto 直接透传。
    /** 宴会厅名称。 */
    val banquetHallName: String = "",
    /** 宴会活动名称。 */
    val banquetEventName: String = "",
    /** 宴会活动 id。 */
    val banquetEventId: String = "",
    /** 宴会活动颜色；0=无。 */
    val banquetEventColor: Int = 0,
) {
    /** 非临时桌且非空置时可加临时桌。 */
    val canAddTemp: Boolean get() = !isTemporary && status != TableStatus.Idle

    /** 可选入分组：server 空闲(free)且桌面 Idle 且非临时桌且未锁定。 */
    val groupSelectable: Boolean
        get() = serverStatus == "free" && status == TableStatus.Idle && !isTemporary && !isLocked

    companion object {
        /**
         * Display status is resolved from the server status, the order and the time, while the raw
         * server string is kept for groupSelectable. Blank id strings become null, and an amount
         * Money.toCents cannot convert becomes 0 cents.
         */
        fun from(dto: TableDto, nowMillis: Long, order: TableOrderSummary?): TableUi {
            // Without an order there is no open time, so diningMinutes stays null.
            val openMillis = order?.openedAtMillis
            // Dining minutes clamp negative gaps to zero, then divide down to whole minutes: an
            // order opened 150000 ms before now gives 2, and an open time in the future gives 0.
            return TableUi(
                id = dto.id,
                number = dto.tableNumber,
                capacity = dto.capacity,
                area = dto.area,
                status = TableStatus.resolve(dto.status, order, nowMillis),
                currentOrderId = dto.currentOrderId.ifBlank { null },
                currentAmountCents = Money.toCents(dto.currentAmount) ?: 0L,
                activeItemCount = dto.activeItemCount,
                diningMinutes = openMillis?.let { (nowMillis - it).coerceAtLeast(0L) / 60000L },
                isTemporary = dto.isTemporary,
                parentTableId = dto.parentTableId.ifBlank { null },
                guestCount = dto.guestCount,
                isLocked = dto.isLocked,
                groupId = dto.groupId.ifBlank { null },
                serverStatus = dto.status,
                banquetHallName = dto.banquetHallName,
                banquetEventName = dto.banquetEventName,
                banquetEventId = dto.banquetEventId,
                banquetEventColor = dto.banquetEventColor,
            )
        }
    }
}
