/*
 * Stands in for the merchant backend's quick-service (fast-food) order: POST order/queue opens an
 * order with no table, order type "queue" and the next queue number of the business day (A001,
 * A002, …), its lines priced like a dine-in order (OrderRoutes.priceLine), plus a 茶位费 line of
 * one per guest when the shop charges a tea fee. The rest of the fast-food flow uses the other
 * areas' endpoints: GET order/{id} (queue_number), the checkout, POST order/{id}/close (the unpaid
 * order on cancel), POST order/{id}/print-queue-ticket and GET stats/overview (today's count).
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class FastFoodRoutes(private val backend: MerchantBackend) {
    private val state: BackendState get() = backend.state
    private val pricing = OrderRoutes(backend)

    val routes = listOf(
        Route("POST", "order/queue") { placeQueueOrder(it.body) },
    )

    /** 当前营业日的下一个取餐号：当日已开的快餐单数 + 1。 */
    private fun nextQueueNumber(): String {
        val dayStart = state.businessDayStart()
        val taken = state.orders.count { it.orderType == "queue" && !it.openedAt.isBefore(dayStart) }
        return "A%03d".format(taken + 1)
    }

    /** 快餐下单：先校验并计价全部行，全部通过才开单；开启茶位费时按人数加一行茶位费。 */
    private fun placeQueueOrder(body: JsonObject): JsonElement {
        val lines = body.list("items")
        if (lines.isEmpty()) throw ApiFail(40000, "请先选择菜品")
        val priced = lines.map(pricing::priceLine)
        priced.filter { it.dish != null }.groupBy { it.dish!! }.forEach { (dish, picks) ->
            val stock = dish.stock
            if (stock != null && picks.sumOf { it.quantity } > stock) throw ApiFail(40000, "${dish.name}库存不足（剩 $stock ${dish.unit}）")
        }
        val guests = body.int("guest_count").coerceAtLeast(1)
        val order = Order(state.nextId("o-"), "NO${state.now().format(ORDER_DATE)}${state.nextId("")}", "", guests, state.now())
        order.orderType = "queue"
        order.queueNumber = nextQueueNumber()
        priced.forEach { line ->
            line.dish?.let { dish -> dish.stock = dish.stock?.minus(line.quantity) }
            order.items += OrderItem(
                state.nextId("i-"), line.dish?.id, line.name, line.dish?.unit ?: "份", line.quantity, line.unitPriceCents,
                line.flavorText, 1, line.remark,
            )
        }
        if (state.shop.teaFeeEnabled && state.shop.teaFeeCents > 0) {
            order.items += OrderItem(state.nextId("i-"), null, "茶位费", "位", guests, state.shop.teaFeeCents.toLong(), "", 1)
        }
        state.orders += order
        return orderDetailJson(state, order)
    }

    private companion object {
        val ORDER_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    }
}
