/*
 * Formats a table group's bill for display. Each item becomes a title, a meta line and an amount.
 * The total uses the group's own figure, falling back to a sum over the per-table orders.
 */
@file:JvmName("GroupBillSummaryKt")

package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.GroupItemDto
import cn.obnetix.merchant.data.TableGroupDto

const val GROUP_BILL_LINK_LABEL = "联台账单（全部桌）"

const val MEMBER_TABLE_READONLY_HINT = "本桌只显示本桌桌单；其他桌菜品在联台账单只读查看"

/** 成员桌点餐页顶栏文案：联台台数 + 本桌单。 */
fun memberGroupBarText(tableCount: Int): String = "联台 ${tableCount} 桌 · 本桌单"

fun groupBillItems(group: TableGroupDto): List<GroupBillItemUi> =
    group.items.map { item ->
        GroupBillItemUi(
            title = groupBillItemTitle(item),
            meta = groupBillItemMeta(item),
            amountCents = item.amountCents,
        )
    }

fun groupBillItemTitle(item: GroupItemDto): String {
    // A blank name gets a placeholder. For example, name " Tea " with quantity 2 gives "Tea ×2".
    val name = item.name.trim().ifBlank { "未命名菜品" }
    return "$name ×${item.quantity}"
}

fun groupBillItemMeta(item: GroupItemDto): String {
    val parts = mutableListOf<String>()
    // Only non-blank parts are kept, in a fixed order: table numbers joined by 、, then spec,
    // flavor and remark. For example, tables ["1", " 3 "] with spec "L" give "1、3 · L". If every
    // part is empty, the result is an empty string.
    item.tableNumbers.map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
        ?.let { numbers -> parts += numbers.joinToString("、") }
    item.spec.trim().takeIf { it.isNotEmpty() }?.let { parts += it }
    item.flavor.trim().takeIf { it.isNotEmpty() }?.let { parts += it }
    item.remark.trim().takeIf { it.isNotEmpty() }?.let { parts += it }
    return parts.joinToString(" · ")
}

/**
 * A totalCents of zero or less counts as missing, so the sum of the tableOrders' netPayableCents
 * is used instead.
 */
fun groupBillGrossCents(group: TableGroupDto): Long =
    group.totalCents.takeIf { it > 0L } ?: group.tableOrders.sumOf { it.netPayableCents }

fun groupBillTotalText(group: TableGroupDto): String = Money.format(groupBillGrossCents(group))
