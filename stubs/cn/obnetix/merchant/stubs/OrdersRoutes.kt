/*
 * Stands in for the merchant backend's order-query side (the orders screen, order detail, refund
 * and the queue board): the order list with its status filter, returns with their batches and
 * slips, closing an order, refunds through the payment gateway, the receipt / kitchen ticket /
 * queue ticket / customer receipt prints and the queue board's progress. Everything is computed
 * from BackendState; printers are outside machines, so a print is recorded in state.printJobs.
 * The payment gateway behind a refund is an outside machine too: it accepts a refund as
 * "pending" and reports it settled ("success") when its status is next queried.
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
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** 一次退菜：退掉的行（菜名、数量、单位）与金额。 */
class ReturnBatch(
    val returnNo: String,
    val reason: String,
    val operatorName: String,
    val createdAt: OffsetDateTime,
    val lines: List<Triple<String, Int, String>>,
    val amountCents: Long,
)

/** 一笔退款：pending（支付通道已受理）→ success。 */
class Refund(
    val id: String,
    val refundNo: String,
    val orderId: String,
    val amountCents: Long,
    val reason: String,
    val createdAt: OffsetDateTime,
) {
    var status: String = "pending"
    var updatedAt: OffsetDateTime = createdAt
}

class OrdersRoutes(private val backend: MerchantBackend) {
    private val state get() = backend.state

    val routes = listOf(
        Route("GET", "order") { call -> JsonArray(listOrders(call.query["status"])) },
        Route("GET", "order/queue-board") { queueBoard() },
        Route("PUT", "order/{}/queue-progress") { advanceQueue(order(it.ids[0]), it.body.str("progress")) },
        Route("POST", "order/{}/returns") { returnDishes(order(it.ids[0]), it) },
        Route("POST", "order/{}/returns/{}/print") { call ->
            val order = order(call.ids[0])
            val batch = order.returns.firstOrNull { it.returnNo == call.ids[1] } ?: throw ApiFail(40400, "退菜记录不存在")
            printReturnSlip(order, batch)
        },
        Route("POST", "order/{}/close") { closeOrder(order(it.ids[0])) },
        Route("POST", "order/{}/refund") { refund(order(it.ids[0]), it.body) },
        Route("GET", "refund/{}") { call -> refundDetail(call.ids[0]) },
        Route("POST", "order/{}/print") { call ->
            val order = order(call.ids[0])
            print(kitchenPrinter(), "kitchen", order, "厨房票（补打）")
            JsonObject(emptyMap())
        },
        Route("POST", "order/{}/print-receipt") { call ->
            val order = order(call.ids[0])
            if (order.paidAt == null) throw ApiFail(40000, "订单未支付，不能打印结账票")
            printResult(print(receiptPrinter(call.body.str("terminal_id")), "receipt", order, "结账票（补打）"))
        },
        Route("POST", "order/{}/print-queue-ticket") { call ->
            val order = order(call.ids[0])
            if (order.paidAt == null || order.queueNumber.isEmpty()) throw ApiFail(40000, "只有已付款的取号单可以打印号票")
            printResult(print(receiptPrinter(call.body.str("terminal_id")), "queue_ticket", order, "号票 ${order.queueNumber}"))
        },
        Route("GET", "order/{}/customer-receipt-options") { call ->
            customerReceiptOptions(order(call.ids[0]), call.query["terminal_id"].orEmpty())
        },
        Route("POST", "order/{}/print-customer-receipt") { printCustomerReceipt(order(it.ids[0]), it.body) },
    )

    private fun order(id: String) = state.orders.firstOrNull { it.id == id } ?: throw ApiFail(40400, "订单不存在")

    // ---- list ----

    /** 全部或按状态（cancelled 也含 canceled）；新单在前。金额、付款状态取自订单详情。 */
    private fun listOrders(status: String?): List<JsonElement> = state.orders
        .filter { status.isNullOrEmpty() || it.status == status || (status == "cancelled" && it.status == "canceled") }
        .sortedByDescending { it.openedAt }
        .map { order ->
            val detail = orderDetailJson(state, order)
            buildJsonObject {
                put("id", order.id)
                put("order_no", order.orderNo)
                put("table_id", order.tableId)
                put("table_number", state.tables.firstOrNull { it.id == order.tableId }?.number.orEmpty())
                put("total_amount", (detail["total_amount"] as? JsonPrimitive)?.doubleOrNull ?: (order.totalCents / 100.0))
                put("discount_amount", (detail["discount_amount"] as? JsonPrimitive)?.doubleOrNull ?: 0.0)
                put("status", order.status)
                put("pay_status", if (order.paidAt != null) "success" else "pending")
                put("items_count", order.items.count { it.quantity > 0 })
                put("created_at", iso(order.openedAt))
                put("queue_number", order.queueNumber)
                put("refund_status", order.refunds.lastOrNull()?.status.orEmpty())
            }
        }

    // ---- returns ----

    /** 退菜：只在未付款、就餐/待结账时；数量不超过剩余；退菜单打到后厨打印机。 */
    private fun returnDishes(order: Order, call: MerchantBackend.Call): JsonElement {
        if (order.paidAt != null || !order.isOpen) throw ApiFail(40000, "只有未付款的就餐订单可以退菜")
        val picks = call.body.list("items").map { pick ->
            val line = order.items.firstOrNull { it.id == pick.str("order_item_id") } ?: throw ApiFail(40000, "菜品不在本订单中")
            line to pick.int("quantity")
        }
        if (picks.isEmpty()) throw ApiFail(40000, "请选择要退的菜品")
        if (picks.any { (line, quantity) -> quantity < 1 || quantity > line.quantity }) throw ApiFail(40000, "退菜数量超出剩余数量")
        picks.forEach { (line, quantity) ->
            line.quantity -= quantity
            line.returnedQuantity += quantity
        }
        val batch = ReturnBatch(
            returnNo = "TC${state.nextId("")}",
            reason = call.body.str("reason"),
            operatorName = call.account.nickname,
            createdAt = state.now(),
            lines = picks.map { (line, quantity) -> Triple(line.name, quantity, line.unit) },
            amountCents = picks.sumOf { (line, quantity) -> line.unitPriceCents * quantity },
        )
        order.returns += batch
        val print = printReturnSlip(order, batch)
        return buildJsonObject {
            put("return_no", batch.returnNo)
            put("returned_amount", batch.amountCents / 100.0)
            put("print", print)
        }
    }

    private fun printReturnSlip(order: Order, batch: ReturnBatch): JsonElement {
        val lines = batch.lines.joinToString("\n") { (name, quantity, unit) -> "$name ×$quantity$unit" }
        return printResult(print(kitchenPrinter(), "return_slip", order, "退菜单 ${batch.returnNo}\n$lines\n原因：${batch.reason}"))
    }

    // ---- close ----

    /** 主动关单：未付款的单取消、桌台空出；已付款的单要走退款。 */
    private fun closeOrder(order: Order): JsonElement {
        if (order.paidAt != null) throw ApiFail(40000, "已付款的订单不能直接关闭，请走退款流程")
        if (!order.isOpen) throw ApiFail(40000, "订单已关闭")
        order.status = "cancelled"
        // 未付款的单关掉：限量菜的份数还回库存。
        order.items.forEach { item -> state.dishes.firstOrNull { it.id == item.menuItemId }?.let { it.stock = it.stock?.plus(item.quantity) } }
        state.tables.firstOrNull { it.id == order.tableId && it.isTemporary }?.let { state.tables.remove(it) }
        return JsonObject(emptyMap())
    }

    // ---- refunds ----

    /** 退款走原支付通道：现金收款要线下退；金额不超过实付减去已退（含处理中的）。 */
    private fun refund(order: Order, body: JsonObject): JsonElement {
        if (order.paidAt == null) throw ApiFail(40000, "订单未支付，无法退款")
        if (order.payType == "cash") throw ApiFail(40000, "含现金收款，请线下退款")
        if (order.refunds.any { it.status == "pending" }) throw ApiFail(40900, "有退款处理中，请稍后")
        val cents = Math.round(((body["amount"] as? JsonPrimitive)?.doubleOrNull ?: 0.0) * 100)
        if (cents <= 0) throw ApiFail(40000, "退款金额必须大于 0")
        if (cents > order.paidCents - order.refunds.sumOf { it.amountCents }) throw ApiFail(40000, "退款金额超过可退金额")
        val refund = Refund(state.nextId("rf-"), "RF${state.nextId("")}", order.id, cents, body.str("reason"), state.now())
        order.refunds += refund
        return refundJson(refund)
    }

    /** 查询退款：支付通道此时回报已到账。 */
    private fun refundDetail(id: String): JsonElement {
        val refund = state.orders.flatMap { it.refunds }.firstOrNull { it.id == id } ?: throw ApiFail(40400, "退款不存在")
        if (refund.status == "pending") {
            refund.status = "success"
            refund.updatedAt = state.now()
        }
        return refundJson(refund)
    }

    private fun refundJson(refund: Refund) = buildJsonObject {
        put("id", refund.id)
        put("tenant_id", state.shop.tenantId)
        put("order_id", refund.orderId)
        put("refund_no", refund.refundNo)
        put("amount", refund.amountCents / 100.0)
        put("reason", refund.reason)
        put("status", refund.status)
        put("created_at", iso(refund.createdAt))
        put("updated_at", iso(refund.updatedAt))
    }

    // ---- queue board ----

    /** 已付款、还没取餐的取号单（进度空 = 待制作），先到先出。 */
    private fun queueBoard() = buildJsonObject {
        put("list", JsonArray(state.orders
            .filter { it.orderType == "queue" && it.paidAt != null && progressOf(it) in BOARD }
            .sortedBy { it.openedAt }
            .map { order ->
                buildJsonObject {
                    put("id", order.id)
                    put("order_no", order.orderNo)
                    put("queue_number", order.queueNumber)
                    put("queue_progress", progressOf(order))
                    put("created_at", iso(order.openedAt))
                    put("item_count", order.items.sumOf { it.quantity })
                    put("total_amount", order.totalCents / 100.0)
                }
            }))
    }

    /** 进度只能往前走一步：待制作 → 制作中 → 可取餐 → 已取餐（离开看板）。 */
    private fun advanceQueue(order: Order, progress: String): JsonElement {
        if (order.orderType != "queue" || order.paidAt == null) throw ApiFail(40000, "不是已付款的取号单")
        val current = progressOf(order)
        if (STEPS.indexOf(progress) != STEPS.indexOf(current) + 1) throw ApiFail(40000, "出餐进度不对，请刷新")
        order.queueProgress = progress
        return JsonObject(emptyMap())
    }

    private fun progressOf(order: Order) = order.queueProgress.ifEmpty { "queued" }

    // ---- prints ----

    private fun customerReceiptOptions(order: Order, terminalId: String): JsonElement {
        val default = receiptPrinter(terminalId)
        val batches = order.items.filter { it.quantity > 0 }.groupBy { it.batchNo }.toSortedMap()
        return buildJsonObject {
            put("order_no", order.orderNo)
            put("table_label", if (order.orderType == "queue") "取餐号" else "桌号")
            put("table_value", if (order.orderType == "queue") order.queueNumber else state.tables.firstOrNull { it.id == order.tableId }?.number.orEmpty())
            put("is_multi_batch", batches.size > 1)
            put("batches", JsonArray(batches.map { (batchNo, lines) ->
                buildJsonObject {
                    put("batch_no", batchNo)
                    put("items_count", lines.size)
                    put("time", order.openedAt.format(TIME))
                }
            }))
            put("printers", JsonArray(state.printers.map { p ->
                buildJsonObject {
                    put("id", p.id)
                    put("name", p.name)
                    put("is_default", p.id == default.id)
                }
            }))
            put("default_printer_id", default.id)
            put("payable_amount", orderDetailJson(state, order)["payable_amount"] ?: JsonPrimitive(order.totalCents / 100.0))
            put("show_total_default", true)
        }
    }

    /** 顾客小票：全部 / 所选批次 / 最后一批，每批一张。 */
    private fun printCustomerReceipt(order: Order, body: JsonObject): JsonElement {
        val printer = state.printers.firstOrNull { it.id == body.str("printer_id") } ?: throw ApiFail(40000, "打印机不存在")
        val all = order.items.filter { it.quantity > 0 }.map { it.batchNo }.distinct().sorted()
        val batches = when (body.str("scope")) {
            "batches" -> (body["batch_nos"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }.orEmpty().filter { it in all }
            "last" -> listOfNotNull(all.lastOrNull())
            else -> all
        }
        if (batches.isEmpty()) throw ApiFail(40000, "没有可打印的菜品")
        val showTotal = (body["show_total"] as? JsonPrimitive)?.content == "true"
        batches.forEach { batchNo ->
            val lines = order.items.filter { it.batchNo == batchNo && it.quantity > 0 }
                .joinToString("\n") { "${it.name} ×${it.quantity}" }
            print(printer, "customer_receipt", order, "顾客小票 第${batchNo}批\n$lines" + if (showTotal) "\n合计 ¥${yuan(state.payableCents(order))}" else "")
        }
        return buildJsonObject {
            put("printer_name", printer.name)
            put("printed", JsonArray(batches.map { buildJsonObject { put("batch_no", it) } }))
        }
    }

    /** 收银端绑定的小票机；没绑定 / 没有收银端时用门店的小票机。不认识的收银端答「收银端不存在」。 */
    private fun receiptPrinter(terminalId: String): Printer {
        val terminal = if (terminalId.isEmpty()) null else state.terminals.firstOrNull { it.id == terminalId } ?: throw ApiFail(40000, "收银端不存在")
        return state.printers.firstOrNull { it.id == terminal?.receiptPrinterId }
            ?: state.printers.first { it.isReceiptPrinter }
    }

    private fun kitchenPrinter() = state.printers.firstOrNull { !it.isReceiptPrinter } ?: state.printers.first()

    private fun print(printer: Printer, kind: String, order: Order, title: String): Printer {
        printer.printCount++
        state.printJobs += PrintJob(printer.id, kind, "$title\n订单 ${order.orderNo}", state.now())
        return printer
    }

    private fun printResult(printer: Printer) = buildJsonObject {
        put("requested", true)
        put("ok", true)
        put("printer_name", printer.name)
        put("error", "")
    }

    private companion object {
        val STEPS = listOf("queued", "cooking", "ready", "picked_up")
        val BOARD = setOf("queued", "cooking", "ready")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}

/**
 * 订单详情（orderDetailJson）里本部分的字段：各行已退数量之外的退菜批次、退款状态与已退金额、
 * 微信支付的交易号，以及取号单的类型与取餐号。
 */
internal fun JsonObjectBuilder.putOrderQueryFields(order: Order) {
    put("returns", JsonArray(order.returns.map { batch ->
        buildJsonObject {
            put("return_no", batch.returnNo)
            put("reason", batch.reason)
            put("operator_name", batch.operatorName)
            put("created_at", iso(batch.createdAt))
            put("total_amount", batch.amountCents / 100.0)
            put("items", JsonArray(batch.lines.map { (name, quantity, unit) ->
                buildJsonObject {
                    put("item_name", name)
                    put("quantity", quantity)
                    put("unit", unit)
                }
            }))
        }
    }))
    put("refund_status", order.refunds.lastOrNull()?.status.orEmpty())
    put("refunded_amount_cents", order.refunds.filter { it.status == "success" }.sumOf { it.amountCents })
    put("refund_reason", order.refunds.lastOrNull()?.reason.orEmpty())
    if (order.payType == "wechat") put("transaction_id", "wx${order.id}")
    if (order.orderType.isNotEmpty()) put("order_type", order.orderType)
    put("queue_number", order.queueNumber)
}

private fun iso(time: OffsetDateTime): String = time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
