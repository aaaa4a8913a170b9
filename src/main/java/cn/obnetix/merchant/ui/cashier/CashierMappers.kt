/*
 * Maps backend DTOs for menu items, tables, table dishes, meal deals, flavor groups and orders
 * into UI models for the cashier screen. Money strings go through Money.toCents, and a null result
 * becomes 0 cents. It also holds pure helpers: toggling a flavor option in picker state, building
 * the cart-line merge key, counting picked quantities and parsing an order's open time. Nothing
 * here keeps state; each function builds a new value from its inputs.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.CustomMealDealDto
import cn.obnetix.merchant.data.CustomMealDealGroupDto
import cn.obnetix.merchant.data.FlavorGroupDto
import cn.obnetix.merchant.data.MealDealDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.OrderDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.data.TableDishDto
import cn.obnetix.merchant.data.TableDto

import java.time.OffsetDateTime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val KEY_MENU = "menu"
private const val KEY_TABLES = "tables"
private const val KEY_TABLE_GROUPS = "table-groups"
private const val KEY_DEALS = "deals"
private const val KEY_SOLD_OUT = "menu-item-sold-out"
private const val KEY_TRANSFER_DISHES = "table-transfer-dishes"
private const val PAY_STATUS_SUCCESS = "success"
private const val ORDER_STATUS_DINING = "dining"
private const val ORDER_STATUS_CANCELLED = "cancelled"
private const val ORDER_STATUS_CLOSED = "closed"

/**
 * Gives one key per menu item id, so id 42 gives "menu-item-flavors:42".
 */
internal fun flavorKey(menuItemId: String): String = "menu-item-flavors:$menuItemId"

/** 商品 → UI：未上架为「已下架」，库存为 0 或不可售为「售罄」。 */
fun MenuItemDto.toUi(): MenuItemUi {
    // stock=0=已售罄：stockControlEnabled 但无 stock 即无限。
    val left = stock?.coerceAtLeast(0)?.takeIf { stockControlEnabled && it != null }
    // The checks run in order, so an inactive item with zero stock still reads 已下架. An empty
    // reason means the item can be sold, and a null left means stock is not tracked.
    val reason = when {
        !isActive -> "已下架"
        left == 0 -> "售罄"
        !isAvailable -> "售罄"
        else -> ""
    }
    return MenuItemUi(
        id = id,
        categoryId = categoryId,
        name = name,
        priceCents = Money.toCents(price) ?: 0L,
        unit = unit,
        imageUrl = imageUrl,
        stockLimit = left,
        unavailableLabel = reason,
    )
}

fun TableDto.toOrderSummary(): TableOrderSummary? {
    // Returns null only when both the status and the order id are blank. An order id with a blank
    // status is shown as dining, and checkoutRequested always starts false.
    if (currentOrderStatus.isBlank() && currentOrderId.isBlank()) return null
    return TableOrderSummary(
        status = currentOrderStatus.ifBlank { ORDER_STATUS_DINING },
        openedAtMillis = parseOpenedAt(currentOpenedAt),
        checkoutRequested = false,
    )
}

// 桌台已点菜行-UI 投影.
fun TableDishDto.toUi(): TableDishUi = TableDishUi(
    id = id,
    orderId = orderId,
    name = itemName,
    unit = unit,
    quantity = quantity,
    unitPriceCents = Money.toCents(unitPrice) ?: 0L,
    totalPriceCents = Money.toCents(totalPrice) ?: 0L,
    flavorText = flavorText,
    batchNo = batchNo,
    parentItemId = parentItemId,
    isDealChild = isDealChild,
)

/** 固定套餐 → UI；每个子项数量至少为 1。 */
fun MealDealDto.toUi(): DealUi = DealUi(
    id,
    name,
    Money.toCents(totalPrice) ?: 0L,
    false,
    items.map { item ->
        DealItemUi(item.menuItemId, item.itemName, item.quantity.coerceAtLeast(1))
    },
)

/** 自选套餐 → UI；子项由分组另行提供。 */
fun CustomMealDealDto.toUi(): DealUi = DealUi(
    id,
    name,
    Money.toCents(unitPriceYuan) ?: 0L,
    true,
)

fun CustomMealDealGroupDto.toUi(options: List<DealGroupOptionUi>): DealGroupUi =
    DealGroupUi(id, name, minSelect, maxSelect, options)

/**
 * Any selectType other than "multi" becomes "single". A negative fixedCount is clamped to 0, which
 * applyFlavorOption treats as having no fixed count.
 */
fun FlavorGroupDto.toUi(): FlavorGroupUi = FlavorGroupUi(
    id,
    name,
    category,
    if (selectType == "multi") "multi" else "single",
    fixedCount.coerceAtLeast(0),
    options.map { option ->
        FlavorOptionUi(option.id, option.name, Money.toCents(option.priceAdjust) ?: 0L, option.subgroup)
    },
)

/** 切换某规格组中的一个选项；加载中、出错或选项不存在时原样返回。 */
fun applyFlavorOption(picker: FlavorPickerUi, groupId: String, optionId: String): FlavorPickerUi {
    if (picker.loading || picker.error != null) return picker
    val group = picker.groups.firstOrNull { it.id == groupId } ?: return picker
    if (group.options.none { it.id == optionId }) return picker
    val current = picker.selectedIds(groupId)
    val next = when {
        // Tapping an option that is already chosen removes it, whatever kind of group it is in.
        optionId in current -> current - optionId
        // A fixed-count group lets options be added until the count is reached. With fixedCount 2
        // and two options chosen, a third tap returns the picker unchanged.
        group.fixedCount > 0 -> {
            // 固定数量组已选满时不再追加
            if (current.size >= group.fixedCount) return picker
            current + optionId
        }
        // A multi group adds the option with no limit, while a single group replaces its choice
        // with this one option.
        group.selectType == "multi" -> current + optionId
        else -> setOf(optionId)
    }
    // Removing the group's key once its set is empty means selections only ever holds non-empty
    // sets.
    val selections = if (next.isEmpty()) {
        picker.selections - groupId
    } else {
        picker.selections + (groupId to next)
    }
    return picker.copy(selections = selections)
}

/**
 * A null items list gives no lines, and lines with a quantity of 0 or less are dropped.
 */
fun OrderDto.toUi(): OrderUi = OrderUi(
    id,
    orderNo,
    banquetEventId,
    status,
    payStatus,
    Money.toCents(totalAmount) ?: 0L,
    (items ?: emptyList()).filter { it.quantity > 0 }.map { it.toLineUi() },
)

/**
 * A blank menuItemId becomes null, so callers only need to check for null.
 */
fun OrderItemDto.toLineUi(): OrderLineUi = OrderLineUi(
    id,
    menuItemId?.takeUnless { it.isBlank() },
    itemName,
    Money.toCents(unitPrice) ?: 0L,
    quantity,
    remark,
    batchNo,
    flavorTextOf(),
)

/** 规格信息可能是 {"text": ...} 对象或纯文本。 */
fun OrderItemDto.flavorTextOf(): String {
    // A JSON null, an array or an object without a primitive "text" field all give an empty
    // string.
    val text = when (val info = flavorInfo) {
        is JsonObject -> (info["text"] as? JsonPrimitive)?.contentOrNull ?: ""
        is JsonPrimitive -> info.contentOrNull ?: ""
        else -> ""
    }
    return text.trim()
}

/** 购物车行的合并键：菜品 + 排序后的规格选项 + 备注。 */
fun cartKey(menuItemId: String, optionIds: List<String>, remark: String): String =
    "$menuItemId\u0000${optionIds.sorted().joinToString(",")}\u0000$remark"

/** 按菜品统计已点数量，不含套餐子项。 */
fun pickedCountsOf(cart: List<CartLine>): Map<String, Int> =
    cart.filterNot { it.isDealChild }
        .groupBy { it.menuItemId }
        .mapValues { (_, lines) -> lines.sumOf { it.quantity } }

/**
 * A blank or unparseable value gives null. A timestamp without a zone offset also fails
 * OffsetDateTime.parse and gives null.
 */
fun parseOpenedAt(raw: String): Long? =
    raw.takeIf { it.isNotBlank() }?.let {
        runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
    }
