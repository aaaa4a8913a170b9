/*
 * Stands in for the merchant backend's menu and dine-in order endpoints: menu categories, dishes
 * with their flavour groups, the sold-out toggle, fixed and custom meal deals with their groups,
 * placing an order (or adding a batch to the table's open order, 加菜), reading an order and
 * changing its guest count. Line prices come from BackendState (dish price plus the chosen flavour
 * adjustments, the deal's price for a deal, 0 for the dishes inside a deal), never from the
 * client's figures; a limited dish's stock falls as it is ordered.
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

class MenuCategory(val id: String, val name: String, val sortOrder: Int)

class FlavorOption(val id: String, val name: String, val priceAdjustCents: Long)

/** 口味组：single 单选、multi 多选；[fixedCount] > 0 = 必须正好选这么多项。 */
class FlavorGroup(val id: String, val name: String, val selectType: String, val fixedCount: Int, val options: List<FlavorOption>)

/** 固定套餐：[items] = 菜品 id → 份数。 */
class MealDeal(val id: String, val name: String, val priceCents: Long, val items: List<Pair<String, Int>>)

/** 自选套餐的一组：在 [menuItemIds] 中选 min..max 样。 */
class DealGroup(val id: String, val dealId: String, val name: String, val minSelect: Int, val maxSelect: Int, val menuItemIds: List<String>)

class CustomMealDeal(val id: String, val name: String, val priceCents: Long, val groups: List<DealGroup>)

internal fun flavorGroupOf(json: JsonObject) = FlavorGroup(
    json.str("id"), json.str("name"), json.str("select_type").ifEmpty { "single" }, json.int("fixed_count"),
    json.list("options").map { FlavorOption(it.str("id"), it.str("name"), it.long("price_adjust_cents")) },
)

/** 种子里的分类与套餐（菜品本身由 BackendState.load 读入）。 */
internal fun loadMenu(seed: JsonObject, state: BackendState) {
    state.categories += seed.list("categories").map { MenuCategory(it.str("id"), it.str("name"), it.int("sort_order")) }
    state.mealDeals += seed.list("meal_deals").map { deal ->
        MealDeal(deal.str("id"), deal.str("name"), deal.long("price_cents"), deal.list("items").map { it.str("menu_item_id") to it.int("quantity") })
    }
    state.customMealDeals += seed.list("custom_meal_deals").map { deal ->
        CustomMealDeal(deal.str("id"), deal.str("name"), deal.long("price_cents"), deal.list("groups").map { group ->
            DealGroup(
                group.str("id"), deal.str("id"), group.str("name"), group.int("min_select"), group.int("max_select"),
                (group["menu_item_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty(),
            )
        })
    }
}

class OrderRoutes(private val backend: MerchantBackend) {
    private val state: BackendState get() = backend.state

    val routes = listOf(
        Route("GET", "menu/categories") { JsonArray(state.categories.map(::categoryJson)) },
        Route("GET", "menu/items") { call ->
            val categoryId = call.query["category_id"].orEmpty()
            JsonArray(state.dishes.filter { categoryId.isEmpty() || it.categoryId == categoryId }.map(::dishJson))
        },
        Route("GET", "menu/items/{}") { dishFlavorsJson(dish(it.ids[0])) },
        Route("PUT", "menu/items/{}/sold-out") { call ->
            val dish = dish(call.ids[0])
            dish.soldOut = (call.body["sold_out"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiFail(40000, "参数错误")
            dishJson(dish)
        },
        Route("GET", "menu/meal-deals") { JsonArray(state.mealDeals.map(::mealDealJson)) },
        Route("GET", "menu/custom-meal-deals") { JsonArray(state.customMealDeals.map(::customDealJson)) },
        Route("GET", "menu/custom-meal-deals/{}/groups") { call ->
            val deal = state.customMealDeals.firstOrNull { it.id == call.ids[0] } ?: throw ApiFail(40400, "套餐不存在")
            JsonArray(deal.groups.map(::dealGroupJson))
        },
        Route("GET", "menu/custom-meal-deal-groups/{}/items") { call ->
            val group = state.customMealDeals.flatMap { it.groups }.firstOrNull { it.id == call.ids[0] }
                ?: throw ApiFail(40400, "套餐分组不存在")
            JsonArray(group.menuItemIds.map { id -> dealGroupItemJson(group, dish(id)) })
        },
        Route("POST", "order") { placeOrder(it.body) },
        Route("GET", "order/{}") { orderDetailJson(state, order(it.ids[0])) },
        Route("PUT", "order/{}/guest-count") { call ->
            val order = order(call.ids[0])
            val guests = call.body.int("guest_count")
            if (guests < 1) throw ApiFail(40000, "就餐人数至少 1 人")
            if (!order.isOpen) throw ApiFail(40900, "订单已结束，不能修改人数")
            order.guestCount = guests
            orderDetailJson(state, order)
        },
    )

    private fun dish(id: String) = state.dishes.firstOrNull { it.id == id } ?: throw ApiFail(40400, "菜品不存在")

    private fun order(id: String) = state.orders.firstOrNull { it.id == id } ?: throw ApiFail(40400, "订单不存在")

    /**
     * 下单 / 加菜：桌台没有进行中的订单就新开一单，否则追加到该单，每次提交一个新批次。先校验并计价全部行
     * （售罄、库存、口味组规则、套餐），全部通过才写入。
     */
    private fun placeOrder(body: JsonObject): JsonElement {
        val table = state.tables.firstOrNull { it.id == body.str("table_id") } ?: throw ApiFail(40400, "桌台不存在")
        val lines = body.list("items")
        if (lines.isEmpty()) throw ApiFail(40000, "请先选择菜品")
        val priced = lines.map(::priceLine)
        priced.filter { it.dish != null }.groupBy { it.dish!! }.forEach { (dish, picks) ->
            val stock = dish.stock
            if (stock != null && picks.sumOf { it.quantity } > stock) throw ApiFail(40000, "${dish.name}库存不足（剩 $stock ${dish.unit}）")
        }
        val order = state.openOrderOf(table.id)
            ?: Order(state.nextId("o-"), "NO${state.now().format(ORDER_DATE)}${state.nextId("")}", table.id, body.int("guest_count").coerceAtLeast(1), state.now())
                .also { state.orders += it }
        val batch = (order.items.maxOfOrNull { it.batchNo } ?: 0) + 1
        priced.forEach { line ->
            line.dish?.let { dish -> dish.stock = dish.stock?.minus(line.quantity) }
            order.items += OrderItem(
                state.nextId("i-"), line.dish?.id, line.name, line.dish?.unit ?: "份", line.quantity, line.unitPriceCents,
                line.flavorText, batch, line.remark,
            )
        }
        return orderDetailJson(state, order)
    }

    internal class PricedLine(
        val dish: Dish?, val name: String, val quantity: Int, val unitPriceCents: Long, val flavorText: String, val remark: String,
    )

    internal fun priceLine(line: JsonObject): PricedLine {
        val quantity = line.int("quantity")
        if (quantity < 1) throw ApiFail(40000, "数量至少为 1")
        val remark = line.str("remark").trim()
        val dealId = line.str("deal_id")
        val dealChild = (line["deal_child"] as? JsonPrimitive)?.booleanOrNull == true
        if (!dealChild && dealId.isNotEmpty()) {
            val (name, price) = when (line.str("deal_type")) {
                "meal_deal" -> state.mealDeals.firstOrNull { it.id == dealId }?.let { it.name to it.priceCents }
                "custom_meal_deal" -> state.customMealDeals.firstOrNull { it.id == dealId }?.let { it.name to it.priceCents }
                else -> null
            } ?: throw ApiFail(40000, "套餐不存在")
            return PricedLine(null, "[套餐] $name", quantity, price, "", remark)
        }
        val dish = dish(line.str("menu_item_id"))
        if (dish.soldOut || dish.stock == 0) throw ApiFail(40000, "${dish.name}已售罄")
        if (dealChild) return PricedLine(dish, "  └ ${dish.name}", quantity, 0, "", remark)
        val optionIds = (line["flavor_option_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
        val chosen = optionIds.map { id ->
            dish.flavors.flatMap { group -> group.options.map { group to it } }.firstOrNull { it.second.id == id }
                ?: throw ApiFail(40000, "${dish.name}没有这个口味选项")
        }
        dish.flavors.forEach { group ->
            val count = chosen.count { it.first === group }
            if (group.fixedCount > 0 && count != group.fixedCount) throw ApiFail(40000, "${dish.name}的${group.name}须选 ${group.fixedCount} 项")
            if (group.fixedCount == 0 && group.selectType != "multi" && count > 1) throw ApiFail(40000, "${dish.name}的${group.name}只能选一项")
        }
        val flavorText = ((line["flavor_info"] as? JsonObject)?.str("text")).orEmpty()
        return PricedLine(dish, dish.name, quantity, dish.priceCents + chosen.sumOf { it.second.priceAdjustCents }, flavorText, remark)
    }

    private fun categoryJson(category: MenuCategory) = buildJsonObject {
        put("id", category.id)
        put("name", category.name)
        put("sort_order", category.sortOrder)
    }

    private fun dishJson(dish: Dish) = buildJsonObject {
        put("id", dish.id)
        put("category_id", dish.categoryId)
        put("name", dish.name)
        put("sort_order", state.dishes.indexOf(dish))
        put("price", dish.priceCents / 100.0)
        put("unit", dish.unit)
        put("image_url", "")
        put("is_active", true)
        put("is_available", !dish.soldOut)
        put("stock_control_enabled", dish.stock != null)
        put("stock", dish.stock)
    }

    private fun dishFlavorsJson(dish: Dish) = buildJsonObject {
        put("id", dish.id)
        put("name", dish.name)
        put("flavors", JsonArray(dish.flavors.map { group ->
            buildJsonObject {
                put("id", group.id)
                put("name", group.name)
                put("category", "")
                put("select_type", group.selectType)
                put("fixed_count", group.fixedCount)
                put("options", JsonArray(group.options.map { option ->
                    buildJsonObject {
                        put("id", option.id)
                        put("name", option.name)
                        put("price_adjust", option.priceAdjustCents / 100.0)
                        put("subgroup", "")
                    }
                }))
            }
        }))
    }

    private fun mealDealJson(deal: MealDeal) = buildJsonObject {
        put("id", deal.id)
        put("name", deal.name)
        put("total_price", deal.priceCents / 100.0)
        put("is_active", true)
        put("items", JsonArray(deal.items.map { (dishId, quantity) ->
            buildJsonObject {
                put("meal_deal_id", deal.id)
                put("menu_item_id", dishId)
                put("item_name", dish(dishId).name)
                put("quantity", quantity)
            }
        }))
    }

    private fun customDealJson(deal: CustomMealDeal) = buildJsonObject {
        put("id", deal.id)
        put("name", deal.name)
        put("total_price", deal.priceCents / 100.0)
        put("is_active", true)
    }

    private fun dealGroupJson(group: DealGroup) = buildJsonObject {
        put("id", group.id)
        put("custom_meal_deal_id", group.dealId)
        put("name", group.name)
        put("min_select", group.minSelect)
        put("max_select", group.maxSelect)
    }

    private fun dealGroupItemJson(group: DealGroup, dish: Dish) = buildJsonObject {
        put("id", "${group.id}-${dish.id}")
        put("group_id", group.id)
        put("menu_item_id", dish.id)
        put("item_name", dish.name)
    }

    private companion object {
        val ORDER_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    }
}

/**
 * 订单（OrderDto / OrderDetailDto 共用 GET order/{id}，下单、改人数也回它）：金额由订单行算出。
 * 其他部分（结账、退菜、快餐）在这里补各自的字段。
 */
internal fun orderDetailJson(state: BackendState, order: Order): JsonObject = buildJsonObject {
    put("id", order.id)
    put("order_no", order.orderNo)
    put("tenant_id", state.shop.tenantId)
    put("table_id", order.tableId)
    put("table_number", state.tables.firstOrNull { it.id == order.tableId }?.number.orEmpty())
    put("order_type", "dine_in")
    put("status", order.status)
    put("pay_status", if (order.paidAt != null) "success" else "pending")
    put("pay_type", order.payType.ifEmpty { null })
    put("total_amount", order.totalCents / 100.0)
    put("payable_amount", order.totalCents / 100.0)
    put("paid_amount", order.paidCents / 100.0)
    put("pay_amount_cents", order.paidCents)
    put("guest_count", order.guestCount)
    put("opened_at", order.openedAt.isoText())
    put("created_at", order.openedAt.isoText())
    put("pay_time", order.paidAt?.isoText())
    put("items", JsonArray(order.items.map { item ->
        buildJsonObject {
            put("id", item.id)
            put("menu_item_id", item.menuItemId)
            put("item_name", item.name)
            put("quantity", item.quantity)
            put("returned_quantity", item.returnedQuantity)
            put("unit_price", item.unitPriceCents / 100.0)
            put("total_price", item.quantity * item.unitPriceCents / 100.0)
            put("remark", item.remark)
            put("batch_no", item.batchNo)
            put("flavor_info", buildJsonObject { put("text", item.flavorText) })
        }
    }))
    putOrderQueryFields(order)
    putCheckoutFields(state, order)
}

private fun OffsetDateTime.isoText(): String = truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
