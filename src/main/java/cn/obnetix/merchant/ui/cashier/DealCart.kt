/*
 * Builds and edits the cart rows that stand for meal deals, and flattens them for order
 * submission. Each deal is one parent CartLine holding the price, dealId and dealType, plus
 * zero-priced child lines linked to it through parentLineId. Fixed deals reuse a fixed id, so
 * adding one again raises its quantity. Custom deals add a sequence number, so each chosen
 * combination stays its own block.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.data.OrderItemInputDto
import cn.obnetix.merchant.data.centsToYuan

// ---- 套餐展开编排 -------------------------------------------
//
// deal line id / 多份快速+ / 自选套餐行构造 / orderItems 扁平化。

const val DEAL_CHILD_NAME_PREFIX = "  └ "
/**
 * This prefix is added to parent names when the cart lines are built; the child prefix is added
 * only at submission.
 */
const val DEAL_PARENT_PREFIX = "[套餐] "

/** deal line id 确定化:["deal_", deal.id]。 */
fun fixedDealLineId(dealId: String): String = "deal_" + dealId

/** 构建固定套餐展开行:父行(unitPriceCents=价) + 内容副行(parentLineId=父 lineId、价=0、qty=内容份数)。 */
fun fixedDealLines(deal: DealUi): List<CartLine> {
    val pid = fixedDealLineId(deal.id)
    val parent = CartLine(
        lineId = pid,
        menuItemId = "",
        name = DEAL_PARENT_PREFIX + deal.name,
        unitPriceCents = deal.priceCents,
        quantity = 1,
        dealType = DealType.MealDeal,
        dealId = deal.id,
    )
    // Child ids are the parent id plus ":child_" and the index. Each child starts at its content
    // quantity because the parent quantity starts at 1.
    val children = deal.contents.mapIndexed { index, content ->
        CartLine(
            lineId = pid + ":child_" + index,
            menuItemId = content.menuItemId,
            name = content.name,
            unitPriceCents = 0,
            quantity = content.quantity,
            parentLineId = pid,
        )
    }
    return listOf(parent) + children
}

/** 设置套餐父行份数,副行按每份数量同步缩放。parent 不在返回原 cart;减到 0 连同副行移除。 */
fun withDealQuantity(cart: List<CartLine>, parentLineId: String, newQuantity: Int): List<CartLine> {
    // The parent is read before the cart is mapped, so children are scaled against the old
    // quantity.
    val parent = cart.firstOrNull { it.lineId == parentLineId && it.isDealParent } ?: return cart
    if (newQuantity <= 0) return cart.filterNot { it.lineId == parentLineId || it.parentLineId == parentLineId }
    return cart.map { line ->
        when {
            line.lineId == parentLineId -> line.copy(quantity = newQuantity)
            line.parentLineId == parentLineId -> {
                // Example: a child qty of 6 under a parent qty of 3 gives perUnit 2, and
                // newQuantity 4 makes it 8. For 1 under 2, the integer division gives 0, which is
                // raised to 1.
                val perUnit = if (parent.quantity > 0) (line.quantity / parent.quantity).coerceAtLeast(1) else 1
                line.copy(quantity = perUnit * newQuantity)
            }
            else -> line
        }
    }
}

/** 固定套餐点 +:已有展开块 → 份数+1;否则插入 [父 行] + 副行。 */
fun addFixedDealToCart(cart: List<CartLine>, deal: DealUi): List<CartLine> {
    val pid = fixedDealLineId(deal.id)
    val existing = cart.firstOrNull { it.lineId == pid && it.isDealParent }
    // When no block exists yet, the new block is appended at the end of the cart.
    return if (existing != null) withDealQuantity(cart, pid, existing.quantity + 1) else cart + fixedDealLines(deal)
}

/** 自选套餐整组行:父(价=deal.priceCents) + 已选选项副行(各 1 份)。 */
fun customDealLines(deal: DealUi, chosen: List<DealGroupOptionUi>, sequence: Int): List<CartLine> {
    // Callers must pass distinct sequence values, or two blocks of the same deal would share line
    // ids.
    val pid = "custom_deal_" + deal.id + "_" + sequence
    val parent = CartLine(
        lineId = pid,
        menuItemId = "",
        name = DEAL_PARENT_PREFIX + deal.name,
        unitPriceCents = deal.priceCents,
        quantity = 1,
        dealType = DealType.CustomMealDeal,
        dealId = deal.id,
    )
    // Each option is one unit at price 0, so the whole charge comes from the parent line.
    val children = chosen.mapIndexed { index, option ->
        CartLine(
            lineId = pid + ":child_" + index,
            menuItemId = option.menuItemId,
            name = option.name,
            unitPriceCents = 0,
            quantity = 1,
            parentLineId = pid,
        )
    }
    return listOf(parent) + children
}

/** 购物车 → 提交用订单条目(扁平):普通行照常;父行紧跟其副行,全部 dealId/dealType 透传。 */
fun dealOrderInputs(cart: List<CartLine>): List<OrderItemInputDto> {
    val out = mutableListOf<OrderItemInputDto>()
    for (line in cart) {
        // Children are emitted only through their parent, so none is sent twice. A child with no
        // matching parent in the cart is never emitted.
        if (line.isDealChild) continue
        out.add(line.toOrderInput())
        if (line.isDealParent) {
            // Children keep their cart order within the block.
            cart.filter { it.parentLineId == line.lineId }.forEach { out.add(it.toOrderInput()) }
        }
    }
    return out
}

/**
 * Cents are converted to yuan, and dealType is sent as its wire value.
 */
fun CartLine.toOrderInput(): OrderItemInputDto = OrderItemInputDto(
    menuItemId = if (isDealParent) "" else menuItemId, // parent 无自身菜 id
    itemName = if (isDealChild) DEAL_CHILD_NAME_PREFIX + name else name,
    quantity = quantity,
    unitPrice = centsToYuan(unitPriceCents),
    remark = remark,
    flavorInfo = flavorInfo,
    flavorOptionIds = flavorOptionIds,
    dealType = dealType?.wire,
    dealId = dealId,
    dealChild = isDealChild,
)
