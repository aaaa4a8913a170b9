/*
 * Stands in for the merchant backend's banquet edition: banquet halls with their zones and the
 * dining tables assigned to them (banquet/halls/…), and banquet events (banquet/events/…) — create
 * on a hall's tables, start (one order per table), per-table headcount / cancel / add, shared
 * dishes added to every started table, the settlement preview, whole-event checkout in cash or by
 * scan-pay with concession and deposit, the deposit refund and its retry, and the history of ended
 * events with their invoices, final member and printed bills (recorded as print jobs). Everything is
 * computed from BackendState (BanquetData below, seeded from seed.json's "banquet_halls"). The
 * edition is a licence: while BackendState.banquetExpiry is unset or past every call answers 40300.
 * The payment gateway behind scan-pay and deposit refunds is an outside machine that answers unpaid
 * / failed unless a test sets [BanquetData.gatewayUp].
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Call
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

class BanquetHall(val id: String, var name: String) {
    var status = "active"
    val zones = mutableListOf<BanquetZone>()
}

class BanquetZone(val id: String, var name: String, val sort: Int) {
    var status = "active"
    /** 分到本区域的餐饮桌（Table.id）。 */
    val tableIds = mutableListOf<String>()
}

/** 宴会中的一桌：pending（待开席）→ active（已开台，[orderId]）；cancelled = 取消该桌。 */
class BanquetEventTable(val id: String, val tableId: String, var headcount: Int) {
    var status = "pending"
    var orderId = ""
}

class BanquetInvoice(val id: String, val titleType: String, val title: String, val taxNo: String) {
    /** registered → issued → void。 */
    var status = "registered"
}

/** 宴会：draft → active（开席）→ settled（结账）/ closed（关闭空宴会）；cancelled = 取消。 */
class BanquetEvent(
    val id: String,
    val name: String,
    val hallId: String,
    val color: Int,
    val eventDate: String,
    val mealSession: String,
    val defaultHeadcount: Int,
    var memberId: String,
    val reservationId: String,
    /** 宴会自带的订金（关联预订已付的订金另算，见 BanquetRoutes.deposit）。 */
    var depositCents: Long,
) {
    var status = "draft"
    val tables = mutableListOf<BanquetEventTable>()
    val dishKeys = mutableSetOf<String>()
    val invoices = mutableListOf<BanquetInvoice>()
    var settlementId = ""
    var settlementKey = ""
    var grossCents = 0L
    var concessionCents = 0L
    var paidCents = 0L
    var depositAppliedCents = 0L
    var depositRefundCents = 0L
    /** ""（无退款）| success | failed。 */
    var depositRefundStatus = ""
}

class BanquetData {
    val halls = mutableListOf<BanquetHall>()
    val events = mutableListOf<BanquetEvent>()
    /** 支付网关（扫码收款、订金原路退款）是外部机器：默认不通，只有测试可以打开。 */
    @Volatile var gatewayUp = false

    /** 种子的 "banquet_halls"：[{id, name, zones:[{id, name, table_ids}]}]。 */
    fun load(seed: JsonObject) {
        seed.list("banquet_halls").forEach { h ->
            halls += BanquetHall(h.str("id"), h.str("name")).apply {
                h.list("zones").forEachIndexed { i, z ->
                    zones += BanquetZone(z.str("id"), z.str("name"), i).apply {
                        (z["table_ids"] as? JsonArray)?.forEach { tableIds += (it as JsonPrimitive).content }
                    }
                }
            }
        }
    }
}

class BanquetRoutes(private val backend: MerchantBackend) {
    private val state get() = backend.state
    private val data get() = backend.state.banquet

    val routes = listOf(
        Route("GET", "banquet/halls") { edition(it); buildJsonObject { put("halls", JsonArray(data.halls.map(::hallJson))) } },
        Route("POST", "banquet/halls") { owner(it); createHall(it.body) },
        Route("PATCH", "banquet/halls/{}") { owner(it); hall(it.ids[0]).name = name(it.body); OK },
        Route("PATCH", "banquet/halls/{}/status") { owner(it); hall(it.ids[0]).status = status(it.body); OK },
        Route("DELETE", "banquet/halls/{}") { owner(it); deleteHall(it.ids[0]) },
        Route("POST", "banquet/halls/{}/zones") { owner(it); addZone(it.ids[0], it.body) },
        Route("PATCH", "banquet/halls/{}/zones/{}") { owner(it); zone(hall(it.ids[0]), it.ids[1]).name = name(it.body); OK },
        Route("PATCH", "banquet/halls/{}/zones/{}/status") { owner(it); zone(hall(it.ids[0]), it.ids[1]).status = status(it.body); OK },
        Route("DELETE", "banquet/halls/{}/zones/{}") { owner(it); deleteZone(it.ids[0], it.ids[1]) },
        Route("POST", "banquet/halls/{}/tables") { owner(it); assignTables(it.ids[0], it.body) },
        Route("PATCH", "banquet/halls/{}/tables/{}") { owner(it); moveTable(it.ids[0], it.ids[1], it.body.str("zone_id")) },
        Route("DELETE", "banquet/halls/{}/tables/{}") { owner(it); moveTable(it.ids[0], it.ids[1], null) },
        Route("GET", "banquet/events") { edition(it); eventList() },
        Route("POST", "banquet/events") { owner(it); createEvent(it.body) },
        Route("GET", "banquet/events/history") { edition(it); history() },
        Route("GET", "banquet/events/{}") { edition(it); eventJson(event(it.ids[0])) },
        Route("DELETE", "banquet/events/{}") { edition(it); cancelEvent(event(it.ids[0])) },
        Route("POST", "banquet/events/{}/start") { edition(it); startEvent(event(it.ids[0])) },
        Route("POST", "banquet/events/{}/close-empty") { edition(it); closeEmpty(event(it.ids[0])) },
        Route("PATCH", "banquet/events/{}/member") { edition(it); event(it.ids[0]).memberId = it.body.str("member_id"); OK },
        Route("PATCH", "banquet/events/{}/tables/{}/headcount") { edition(it); headcount(event(it.ids[0]), it.ids[1], it.body) },
        Route("POST", "banquet/events/{}/tables") { edition(it); addTable(event(it.ids[0]), it.body.str("table_id")) },
        Route("POST", "banquet/events/{}/tables/{}/cancel") { edition(it); cancelTable(event(it.ids[0]), it.ids[1]) },
        Route("POST", "banquet/events/{}/shared-dishes") { edition(it); sharedDishes(event(it.ids[0]), it.body) },
        Route("GET", "banquet/events/{}/settlement/preview") { edition(it); preview(event(it.ids[0])) },
        Route("POST", "banquet/events/{}/checkout") { edition(it); checkout(event(it.ids[0]), it.body, scan = false) },
        Route("POST", "banquet/events/{}/checkout/scan-pay") { edition(it); checkout(event(it.ids[0]), it.body, scan = true) },
        Route("POST", "banquet/events/{}/settlement/deposit-refund/retry") { edition(it); retryRefund(event(it.ids[0])) },
        Route("POST", "banquet/events/{}/bill/print") { edition(it); printBill(event(it.ids[0]), it.query["detail"] == "true") },
        Route("GET", "banquet/events/{}/invoices") { edition(it); invoiceList(event(it.ids[0])) },
        Route("POST", "banquet/events/{}/invoices") { edition(it); registerInvoice(ended(it.ids[0]), it.body) },
        Route("POST", "banquet/events/{}/invoices/{}/issue") { edition(it); issueInvoice(ended(it.ids[0]), it.ids[1]) },
        Route("POST", "banquet/events/{}/invoices/{}/void") { edition(it); voidInvoice(ended(it.ids[0]), it.ids[1]) },
    )

    // ---- licence / roles ----

    private fun edition(@Suppress("UNUSED_PARAMETER") call: Call) {
        val end = state.banquetExpiry
        if (end == null || state.today().isAfter(end)) throw ApiFail(40300, "宴席版未开通或已到期")
    }

    private fun owner(call: Call) {
        edition(call)
        if (call.account.role != "owner") throw ApiFail(40300, "仅店主可操作")
    }

    private fun name(body: JsonObject) = body.str("name").trim().ifEmpty { throw ApiFail(40000, "名称不能为空") }

    private fun status(body: JsonObject) = body.str("status").takeIf { it == "active" || it == "disabled" } ?: throw ApiFail(40000, "状态不正确")

    // ---- halls ----

    private fun hall(id: String) = data.halls.firstOrNull { it.id == id } ?: throw ApiFail(40400, "宴会厅不存在")

    private fun zone(hall: BanquetHall, id: String) = hall.zones.firstOrNull { it.id == id } ?: throw ApiFail(40400, "区域不存在")

    private fun openEvents() = data.events.filter { it.status == "draft" || it.status == "active" }

    private fun createHall(body: JsonObject): JsonElement {
        val name = name(body)
        if (data.halls.any { it.name == name }) throw ApiFail(40900, "宴会厅名称已存在")
        return hallJson(BanquetHall(state.nextId("bh-"), name).also { data.halls += it })
    }

    private fun deleteHall(id: String): JsonElement {
        val hall = hall(id)
        if (openEvents().any { it.hallId == hall.id }) throw ApiFail(40900, "该宴会厅有未结束的宴会，不能删除")
        data.halls.remove(hall)
        return OK
    }

    private fun addZone(hallId: String, body: JsonObject): JsonElement {
        val hall = hall(hallId)
        val zone = BanquetZone(state.nextId("bz-"), name(body), hall.zones.size).also { hall.zones += it }
        return zoneJson(zone)
    }

    private fun deleteZone(hallId: String, zoneId: String): JsonElement {
        val hall = hall(hallId)
        val zone = zone(hall, zoneId)
        if (openEvents().any { e -> e.hallId == hall.id && e.tables.any { it.status != "cancelled" && it.tableId in zone.tableIds } }) {
            throw ApiFail(40900, "该区域有桌在未结束的宴会中，不能删除")
        }
        hall.zones.remove(zone)
        return OK
    }

    /** 区域的桌位以所给清单为准；一张餐饮桌只能在一个宴会厅区域里。 */
    private fun assignTables(hallId: String, body: JsonObject): JsonElement {
        val zone = zone(hall(hallId), body.str("zone_id"))
        val ids = (body["table_ids"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
        ids.forEach { id ->
            val table = state.tables.firstOrNull { it.id == id } ?: throw ApiFail(40000, "桌台不存在")
            val other = data.halls.flatMap { it.zones }.firstOrNull { it !== zone && id in it.tableIds }
            if (other != null) throw ApiFail(40900, "${table.number} 已在${other.name}")
        }
        zone.tableIds.clear()
        zone.tableIds += ids.distinct()
        return OK
    }

    /** 移到 [zoneId]（null = 移出宴会厅）；[tableId] 可以是宴会厅桌位 id 或餐饮桌 id。 */
    private fun moveTable(hallId: String, tableId: String, zoneId: String?): JsonElement {
        val hall = hall(hallId)
        val id = tableId.removePrefix("bht-")
        val from = hall.zones.firstOrNull { id in it.tableIds } ?: throw ApiFail(40400, "桌位不存在")
        val to = zoneId?.let { zone(hall, it) }
        from.tableIds.remove(id)
        to?.tableIds?.add(id)
        return OK
    }

    private fun hallJson(hall: BanquetHall) = buildJsonObject {
        put("id", hall.id)
        put("name", hall.name)
        put("status", hall.status)
        put("zones", JsonArray(hall.zones.map(::zoneJson)))
    }

    private fun zoneJson(zone: BanquetZone) = buildJsonObject {
        put("id", zone.id)
        put("name", zone.name)
        put("status", zone.status)
        put("sort", zone.sort)
        put("tables", JsonArray(zone.tableIds.mapNotNull { id -> state.tables.firstOrNull { it.id == id } }.map { t ->
            buildJsonObject {
                put("id", "bht-${t.id}")
                put("table_id", t.id)
                put("table_number", t.number)
                put("capacity", t.capacity)
                put("occupied", state.openOrderOf(t.id) != null)
            }
        }))
    }

    // ---- events ----

    private fun event(id: String) = data.events.firstOrNull { it.id == id } ?: throw ApiFail(40400, "宴会不存在")

    private fun ended(id: String) = event(id).also { if (it.status != "settled") throw ApiFail(40900, "宴会尚未结账") }

    private fun eventTable(event: BanquetEvent, id: String) = event.tables.firstOrNull { it.id == id } ?: throw ApiFail(40400, "桌位不存在")

    private fun orderOf(t: BanquetEventTable) = state.orders.firstOrNull { it.id == t.orderId }

    private fun itemCount(t: BanquetEventTable) = orderOf(t)?.items?.sumOf { it.quantity } ?: 0

    private fun live(event: BanquetEvent) = event.tables.filter { it.status != "cancelled" }

    private fun checkHeadcount(n: Int) {
        if (n < 1 || n > MAX_HEADCOUNT) throw ApiFail(40000, "人数须在 1–$MAX_HEADCOUNT 之间")
    }

    private fun eventList() = buildJsonObject { put("events", JsonArray(openEvents().map(::eventJson))) }

    private fun createEvent(body: JsonObject): JsonElement {
        val hall = hall(body.str("hall_id"))
        if (hall.status != "active") throw ApiFail(40900, "宴会厅已停用")
        val name = body.str("name").trim().ifEmpty { throw ApiFail(40000, "请填写宴会名称") }
        val headcount = body.int("default_headcount").also(::checkHeadcount)
        val ids = (body["table_ids"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty().distinct()
        if (ids.isEmpty()) throw ApiFail(40000, "请至少选择一桌")
        val hallTables = hall.zones.filter { it.status == "active" }.flatMap { it.tableIds }
        ids.forEach { id ->
            if (id !in hallTables) throw ApiFail(40000, "所选桌台不在该宴会厅")
            if (openEvents().any { e -> e.tables.any { it.tableId == id && it.status != "cancelled" } }) {
                throw ApiFail(40900, "${state.tables.first { it.id == id }.number} 已在其他宴会中")
            }
        }
        val reservationId = body.str("reservation_id")
        val event = BanquetEvent(
            id = state.nextId("be-"),
            name = name,
            hallId = hall.id,
            color = data.events.size % 6,
            eventDate = body.str("event_date"),
            mealSession = body.str("meal_session").ifEmpty { "dinner" },
            defaultHeadcount = headcount,
            memberId = body.str("member_id"),
            reservationId = reservationId,
            depositCents = 0L,
        )
        ids.forEach { event.tables += BanquetEventTable(state.nextId("bet-"), it, headcount) }
        data.events += event
        return eventJson(event)
    }

    private fun openOrder(t: BanquetEventTable) {
        val table = state.tables.first { it.id == t.tableId }
        if (state.openOrderOf(table.id) != null) throw ApiFail(40900, "${table.number} 正在使用，不能开席")
        val order = Order(state.nextId("o-"), "NO${state.now().format(ORDER_DATE)}${state.nextId("")}", table.id, t.headcount, state.now())
        state.orders += order
        t.orderId = order.id
        t.status = "active"
    }

    private fun startEvent(event: BanquetEvent): JsonElement {
        if (event.status != "draft") throw ApiFail(40900, "宴会已开席")
        val pending = live(event)
        pending.forEach { t ->
            val table = state.tables.first { it.id == t.tableId }
            if (state.openOrderOf(table.id) != null) throw ApiFail(40900, "${table.number} 正在使用，不能开席")
        }
        pending.forEach(::openOrder)
        event.status = "active"
        return OK
    }

    /** 取消：待开席的宴会，或开席后一道菜都没点的宴会；已开的单一并撤掉。 */
    private fun cancelEvent(event: BanquetEvent): JsonElement {
        if (event.status != "draft" && event.status != "active") throw ApiFail(40900, "宴会已结束")
        if (live(event).any { itemCount(it) > 0 }) throw ApiFail(40900, "已有桌点菜，不能取消宴会")
        live(event).forEach { t -> orderOf(t)?.status = "cancelled" }
        event.status = "cancelled"
        return OK
    }

    private fun closeEmpty(event: BanquetEvent): JsonElement {
        if (event.status != "active") throw ApiFail(40900, "宴会未开席")
        if (live(event).any { itemCount(it) > 0 }) throw ApiFail(40900, "已有桌点菜，请走整场结账")
        live(event).forEach { t -> orderOf(t)?.status = "cancelled" }
        event.status = "closed"
        return OK
    }

    private fun headcount(event: BanquetEvent, eventTableId: String, body: JsonObject): JsonElement {
        val t = eventTable(event, eventTableId)
        if (t.status == "cancelled") throw ApiFail(40900, "该桌已取消")
        val n = body.int("headcount").also(::checkHeadcount)
        t.headcount = n
        orderOf(t)?.guestCount = n
        return OK
    }

    private fun addTable(event: BanquetEvent, tableId: String): JsonElement {
        if (event.status != "draft" && event.status != "active") throw ApiFail(40900, "宴会已结束")
        val hall = hall(event.hallId)
        if (hall.zones.none { tableId in it.tableIds }) throw ApiFail(40000, "所选桌台不在该宴会厅")
        if (openEvents().any { e -> e.tables.any { it.tableId == tableId && it.status != "cancelled" } }) throw ApiFail(40900, "该桌已在宴会中")
        val t = BanquetEventTable(state.nextId("bet-"), tableId, event.defaultHeadcount)
        if (event.status == "active") openOrder(t)
        event.tables += t
        return tableJson(t)
    }

    private fun cancelTable(event: BanquetEvent, eventTableId: String): JsonElement {
        val t = eventTable(event, eventTableId)
        if (t.status == "cancelled") throw ApiFail(40900, "该桌已取消")
        if (itemCount(t) > 0) throw ApiFail(40900, "该桌已点菜，不能取消")
        orderOf(t)?.status = "cancelled"
        t.status = "cancelled"
        return OK
    }

    /** 共享加菜：每张已开席的桌各加一批；同一 idempotency_key 只加一次。 */
    private fun sharedDishes(event: BanquetEvent, body: JsonObject): JsonElement {
        if (event.status != "active") throw ApiFail(40900, "宴会未开席")
        val active = live(event).filter { it.status == "active" }
        val key = body.str("idempotency_key")
        if (key.isNotEmpty() && !event.dishKeys.add(key)) return buildJsonObject { put("tables", active.size) }
        val items = body.list("items")
        if (items.isEmpty()) throw ApiFail(40000, "请选择菜品")
        active.forEach { t ->
            val order = orderOf(t) ?: return@forEach
            val batch = (order.items.maxOfOrNull { it.batchNo } ?: 0) + 1
            items.forEach { line ->
                val dish = state.dishes.firstOrNull { it.id == line.str("menu_item_id") }
                val quantity = line.int("quantity").takeIf { it > 0 } ?: throw ApiFail(40000, "份数须大于 0")
                val price = dish?.priceCents
                    ?: (line["unit_price"] as? JsonPrimitive)?.doubleOrNull?.let { Math.round(it * 100) }
                    ?: throw ApiFail(40000, "请填写单价")
                order.items += OrderItem(state.nextId("i-"), dish?.id, dish?.name ?: line.str("item_name"), dish?.unit ?: line.str("unit").ifEmpty { "份" }, quantity, price, "", batch)
            }
        }
        return buildJsonObject { put("tables", active.size) }
    }

    // ---- settlement ----

    private fun gross(event: BanquetEvent) = live(event).sumOf { orderOf(it)?.totalCents ?: 0L }

    /** 可抵扣订金：宴会自带的加上关联预订已付（未退）的订金。 */
    private fun deposit(event: BanquetEvent) = event.depositCents +
        state.reservations.reservations.firstOrNull { it.id == event.reservationId }?.deposits
            ?.filter { it.status == "paid" }?.sumOf { it.amountCents - it.refundedCents }.let { it ?: 0L }

    private fun preview(event: BanquetEvent): JsonElement {
        val gross = gross(event)
        val active = live(event).filter { it.status == "active" }
        return buildJsonObject {
            put("event_id", event.id)
            put("event_name", event.name)
            put("status", event.status)
            put("gross_cents", gross)
            put("concession_cents", 0)
            put("payable_cents", gross)
            put("deposit_available_cents", deposit(event))
            put("deposit_default_cents", minOf(deposit(event), gross))
            put("member_id", event.memberId.ifEmpty { null })
            put("active_count", active.count { itemCount(it) > 0 })
            put("empty_count", active.count { itemCount(it) == 0 })
            put("blocked_reason", blockedReason(event, gross))
        }
    }

    private fun blockedReason(event: BanquetEvent, gross: Long) = when {
        event.status == "draft" -> "宴会尚未开席"
        event.status != "active" -> "宴会已结束"
        gross == 0L -> "还没有点菜，可关闭空宴会"
        else -> ""
    }

    /**
     * 整场结账：payable = gross − concession − min(可用订金, gross − concession)（抵扣订金时）；
     * 与客户端的 expected_total_cents 不符即 40900。同一 idempotency_key 重复提交回同一结果。
     */
    private fun checkout(event: BanquetEvent, body: JsonObject, scan: Boolean): JsonElement {
        val key = body.str("idempotency_key")
        if (event.status == "settled" && key.isNotEmpty() && key == event.settlementKey) return settlementJson(event)
        val gross = gross(event)
        blockedReason(event, gross).takeIf { it.isNotEmpty() }?.let { throw ApiFail(40900, it) }
        val concession = body.long("concession_cents")
        if (concession < 0 || concession > gross) throw ApiFail(40000, "优惠金额不正确")
        if (concession > 0 && body.str("concession_reason").isBlank()) throw ApiFail(40000, "请填写优惠原因")
        val apply = (body["apply_deposit"] as? JsonPrimitive)?.booleanOrNull == true
        val available = deposit(event)
        val deposit = if (apply) minOf(available, gross - concession) else 0L
        if (apply && body.long("expected_deposit_cents") != deposit) throw ApiFail(40900, "订金已变化，请刷新后重试")
        val payable = gross - concession - deposit
        if (body.long("expected_total_cents") != payable) throw ApiFail(40900, "金额已变化，请刷新后重试")
        if (scan) {
            if (body.str("auth_code").isBlank()) throw ApiFail(40000, "请扫付款码")
            if (!data.gatewayUp) throw ApiFail(40900, "用户未支付，请让顾客确认付款后重试")
        }
        // 余额支付同桌台结账：从结账会员的余额扣 min(余额, 应收)，余下按现金收。
        val useBalance = body.bool("use_balance")
        val balanceUsed = if (useBalance) {
            state.checkout.payFromBalance(body.str("member_id").ifEmpty { event.memberId }, payable, "未选结账会员，不能用余额支付")
        } else 0L
        val payType = when {
            scan -> "wechat"
            useBalance -> if (balanceUsed == payable) "balance" else "cash"
            else -> body.str("pay_type").ifEmpty { "cash" }
        }
        val now = state.now()
        live(event).mapNotNull(::orderOf).forEach { o ->
            o.status = "closed"
            o.payType = payType
            o.paidAt = now
            o.paidCents = o.totalCents
        }
        body.str("member_id").takeIf { it.isNotEmpty() }?.let { event.memberId = it }
        event.status = "settled"
        event.settlementId = state.nextId("bs-")
        event.settlementKey = key
        event.grossCents = gross
        event.concessionCents = concession
        event.paidCents = payable
        event.depositAppliedCents = deposit
        event.depositRefundCents = available - deposit
        event.depositRefundStatus = when {
            event.depositRefundCents == 0L -> ""
            data.gatewayUp -> "success"
            else -> "failed"
        }
        return settlementJson(event)
    }

    private fun settlementJson(event: BanquetEvent) = buildJsonObject {
        put("settlement_id", event.settlementId)
        put("gross_cents", event.grossCents)
        put("concession_cents", event.concessionCents)
        put("payable_cents", event.paidCents)
        put("paid_cents", event.paidCents)
        put("deposit_refund_cents", event.depositRefundCents)
        put("deposit_refund_status", event.depositRefundStatus)
        put("tables", live(event).size)
    }

    private fun retryRefund(event: BanquetEvent): JsonElement {
        if (event.depositRefundStatus != "failed") throw ApiFail(40900, "没有待重试的订金退款")
        if (!data.gatewayUp) throw ApiFail(40900, "订金退款仍未成功，请稍后再试")
        event.depositRefundStatus = "success"
        return OK
    }

    // ---- history ----

    private fun history() = buildJsonObject {
        put("events", JsonArray(data.events.filter { it.status == "settled" || it.status == "closed" }.reversed().map { e ->
            buildJsonObject {
                put("event_id", e.id)
                put("name", e.name)
                put("hall_name", data.halls.firstOrNull { it.id == e.hallId }?.name.orEmpty())
                put("event_date", e.eventDate)
                put("meal_session", e.mealSession)
                put("table_count", live(e).size)
                put("gross_cents", e.grossCents)
                put("paid_cents", e.paidCents)
                put("deposit_applied_cents", e.depositAppliedCents)
                put("deposit_refund_cents", e.depositRefundCents)
                put("deposit_refund_status", e.depositRefundStatus)
                put("member_name", state.checkout.members.firstOrNull { it.id == e.memberId }?.name.orEmpty())
            }
        }))
    }

    private fun printBill(event: BanquetEvent, detail: Boolean): JsonElement {
        val printer = state.printers.firstOrNull { it.isReceiptPrinter } ?: throw ApiFail(40000, "没有可用的打印机")
        val lines = mutableListOf("*** ${if (detail) "宴会明细账单" else "宴会汇总账单"} ***", "宴会：${event.name}")
        live(event).forEach { t ->
            val order = orderOf(t)
            lines += "${state.tables.first { it.id == t.tableId }.number}  ${t.headcount}人  ${money(order?.totalCents ?: 0L)}"
            if (detail) order?.items?.forEach { lines += "  ${it.name} x${it.quantity}  ${money(it.quantity * it.unitPriceCents)}" }
        }
        lines += "合计：${money(gross(event))}"
        if (event.status == "settled") lines += "实收：${money(event.paidCents)}"
        printer.printCount++
        state.printJobs += PrintJob(printer.id, if (detail) "banquet_bill_detail" else "banquet_bill_summary", lines.joinToString("\n"), state.now())
        return OK
    }

    private fun invoiceJson(invoice: BanquetInvoice) = buildJsonObject {
        put("id", invoice.id)
        put("status", invoice.status)
        put("title_type", invoice.titleType)
        put("title", invoice.title)
        put("tax_no", invoice.taxNo)
    }

    private fun invoiceList(event: BanquetEvent) = buildJsonObject { put("list", JsonArray(event.invoices.map(::invoiceJson))) }

    private fun registerInvoice(event: BanquetEvent, body: JsonObject): JsonElement {
        val title = body.str("title").trim().ifEmpty { throw ApiFail(40000, "请填写发票抬头") }
        val type = body.str("title_type").ifEmpty { "personal" }
        if (type == "company" && body.str("tax_no").isBlank()) throw ApiFail(40000, "单位抬头须填写税号")
        if (event.invoices.any { it.status != "void" }) throw ApiFail(40900, "该宴会已有发票，请先作废")
        return invoiceJson(BanquetInvoice(state.nextId("binv-"), type, title, body.str("tax_no").trim()).also { event.invoices += it })
    }

    private fun invoice(event: BanquetEvent, id: String) = event.invoices.firstOrNull { it.id == id } ?: throw ApiFail(40400, "发票不存在")

    private fun issueInvoice(event: BanquetEvent, id: String): JsonElement {
        val invoice = invoice(event, id)
        if (invoice.status != "registered") throw ApiFail(40900, if (invoice.status == "issued") "发票已开具" else "发票已作废")
        invoice.status = "issued"
        return invoiceJson(invoice)
    }

    private fun voidInvoice(event: BanquetEvent, id: String): JsonElement {
        val invoice = invoice(event, id)
        if (invoice.status == "void") throw ApiFail(40900, "发票已作废")
        invoice.status = "void"
        return OK
    }

    private fun tableJson(t: BanquetEventTable): JsonObject {
        val table = state.tables.firstOrNull { it.id == t.tableId }
        val zone = data.halls.flatMap { it.zones }.firstOrNull { t.tableId in it.tableIds }
        val order = orderOf(t)
        return buildJsonObject {
            put("event_table_id", t.id)
            put("table_id", t.tableId)
            put("table_number", table?.number.orEmpty())
            put("zone_id", zone?.id.orEmpty())
            put("zone_name", zone?.name.orEmpty())
            put("headcount", t.headcount)
            put("status", t.status)
            put("order_id", t.orderId)
            put("total_cents", order?.totalCents ?: 0L)
            put("item_count", itemCount(t))
        }
    }

    private fun eventJson(event: BanquetEvent) = buildJsonObject {
        put("id", event.id)
        put("name", event.name)
        put("hall_id", event.hallId)
        put("hall_name", data.halls.firstOrNull { it.id == event.hallId }?.name.orEmpty())
        put("color", event.color)
        put("event_date", event.eventDate)
        put("meal_session", event.mealSession)
        put("status", event.status)
        put("default_headcount", event.defaultHeadcount)
        put("table_count", live(event).size)
        put("active_count", live(event).count { it.status == "active" })
        put("total_cents", gross(event))
        put("tables", JsonArray(event.tables.map(::tableJson)))
    }

    private fun money(cents: Long) = "¥%d.%02d".format(cents / 100, cents % 100)

    private companion object {
        /** 每桌人数上限（与收银端一致）。 */
        const val MAX_HEADCOUNT = 50
        val OK = buildJsonObject { put("ok", true) }
        val ORDER_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    }
}
