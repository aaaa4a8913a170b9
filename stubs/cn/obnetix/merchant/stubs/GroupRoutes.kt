/*
 * Stands in for the backend's table groups (联台, banquet/table-groups/…): create from free tables,
 * add a table with a headcount, remove / split a table off, change the primary table, dissolve
 * (refused while the group has unpaid dishes), cancel the whole group (its orders cancelled), the
 * group bill, the group checkout (cash or scan-pay; concession owner-only; a paid reservation deposit
 * of a seated table in the group may be applied, what is left over refunded) with the deposit refund's
 * retry, the operation log and the history by day. Scan-pay answers unpaid unless test code sets
 * CheckoutData.scanPayPaid; the deposit refund goes through the banquet's gateway
 * (BanquetData.gatewayUp), failed unless test code sets it up. A member table keeps its own Order
 * (BackendState.openOrderOf); the group bill is the open orders of all its tables, the primary
 * table's order being the shared one. The banquet edition is a licence:
 * while BackendState.banquetExpiry is unset or past every call answers 40300.
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Call
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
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

/** 联台组内的一张桌台与其人数。 */
class GroupTable(val tableId: String, var headcount: Int)

class GroupEvent(
    val id: String, val type: String, val tableId: String?, val actorName: String,
    val headcount: Int, val reason: String, val at: OffsetDateTime,
)

/** 联台组：open → closed（已结账）/ cancelled（整组撤台）/ dissolved（解除）。 */
class TableGroup(val id: String, val name: String, var primaryTableId: String, val createdAt: OffsetDateTime) {
    var status = "open"
    var memberId: String? = null
    val tables = mutableListOf<GroupTable>()
    val events = mutableListOf<GroupEvent>()
    /** 结束时（结账/撤台）记下的订单，历史按它们计算。 */
    val orderIds = mutableListOf<String>()
    var closedAt: OffsetDateTime? = null
    var settlementId: String? = null
    var grossCents = 0L
    var concessionCents = 0L
    var concessionReason = ""
    var concessionByName = ""
    var depositAppliedCents = 0L
    var paidCents = 0L
    var depositRefundCents = 0L
    /** ""（无退款）| success | failed。 */
    var depositRefundStatus = ""
    /** 结账时抵扣了订金的预订。 */
    val depositReservationIds = mutableListOf<String>()
}

/** 桌台所在的进行中联台组。 */
internal fun groupOfTable(state: BackendState, tableId: String): TableGroup? =
    state.tableGroups.firstOrNull { g -> g.status == "open" && g.tables.any { it.tableId == tableId } }

class GroupRoutes(private val backend: MerchantBackend) {
    private val state get() = backend.state

    val routes = listOf(
        Route("GET", "banquet/table-groups") { edition(); buildJsonObject { put("groups", JsonArray(state.tableGroups.filter { it.status == "open" }.map(::groupJson))) } },
        Route("POST", "banquet/table-groups") { edition(); create(it) },
        Route("GET", "banquet/table-groups/history") { edition(); history(it.query["date"]) },
        Route("GET", "banquet/table-groups/{}") { edition(); groupJson(group(it.ids[0])) },
        Route("POST", "banquet/table-groups/{}/tables") { edition(); addTable(openGroup(it.ids[0]), it) },
        Route("DELETE", "banquet/table-groups/{}/tables/{}") { edition(); removeTable(openGroup(it.ids[0]), it.ids[1], it) },
        Route("POST", "banquet/table-groups/{}/primary") { edition(); changePrimary(openGroup(it.ids[0]), it) },
        Route("POST", "banquet/table-groups/{}/split") { edition(); split(openGroup(it.ids[0]), it) },
        Route("POST", "banquet/table-groups/{}/dissolve") { edition(); dissolve(openGroup(it.ids[0]), it) },
        Route("POST", "banquet/table-groups/{}/cancel") { edition(); cancel(openGroup(it.ids[0]), it) },
        Route("GET", "banquet/table-groups/{}/events") { edition(); JsonArray(group(it.ids[0]).events.map(::eventJson)) },
        Route("PUT", "banquet/table-groups/{}/member") { call ->
            edition()
            openGroup(call.ids[0]).memberId = call.body.str("member_id").ifEmpty { null }
            buildJsonObject { put("ok", true) }
        },
        Route("GET", "banquet/table-groups/{}/invoice-context") { edition(); invoiceContext(group(it.ids[0])) },
        Route("POST", "banquet/table-groups/{}/checkout") { edition(); checkout(openGroup(it.ids[0]), it, scan = false) },
        Route("POST", "banquet/table-groups/{}/checkout/scan-pay") { edition(); checkout(openGroup(it.ids[0]), it, scan = true) },
        Route("POST", "banquet/table-groups/{}/checkout/deposit-refund/retry") { edition(); retryRefund(group(it.ids[0]), it) },
    )

    private fun edition() {
        val end = state.banquetExpiry
        if (end == null || state.today().isAfter(end)) throw ApiFail(40300, "宴席版未开通或已到期")
    }

    private fun group(id: String) = state.tableGroups.firstOrNull { it.id == id } ?: throw ApiFail(40400, "联台组不存在")

    private fun openGroup(id: String) = group(id).also { if (it.status != "open") throw ApiFail(40900, "联台组已结束") }

    private fun table(id: String) = state.tables.firstOrNull { it.id == id } ?: throw ApiFail(40400, "桌台不存在")

    private fun event(g: TableGroup, type: String, call: Call, tableId: String? = null, headcount: Int = 0, reason: String = "") {
        g.events += GroupEvent(state.nextId("ge-"), type, tableId, call.account.nickname, headcount, reason, state.now())
    }

    /** 可入组：空闲（无进行中订单）、非临时、未锁定、不在别的联台组。 */
    private fun checkJoinable(table: Table) {
        if (table.isTemporary) throw ApiFail(40000, "临时桌不能联台")
        if (table.locked) throw ApiFail(40900, "桌台 ${table.number} 已锁定")
        if (groupOfTable(state, table.id) != null) throw ApiFail(40900, "桌台 ${table.number} 已在联台组中")
        if (state.openOrderOf(table.id) != null) throw ApiFail(40900, "桌台 ${table.number} 正在就餐中，只能联空闲桌台")
    }

    private fun create(call: Call): JsonElement {
        val ids = call.body.strings("table_ids").distinct()
        if (ids.size < 2) throw ApiFail(40000, "联台至少需要 2 张桌台")
        if (ids.size > MAX_TABLES) throw ApiFail(40000, "联台最多 $MAX_TABLES 张桌台")
        val tables = ids.map(::table).onEach(::checkJoinable)
        val g = TableGroup(state.nextId("g-"), call.body.str("name").trim(), tables.first().id, state.now())
        tables.forEach { g.tables += GroupTable(it.id, 0) }
        event(g, "create", call)
        state.tableGroups += g
        return groupJson(g)
    }

    private fun addTable(g: TableGroup, call: Call): JsonElement {
        val table = table(call.body.str("table_id"))
        if (g.tables.size >= MAX_TABLES) throw ApiFail(40000, "联台最多 $MAX_TABLES 张桌台")
        checkJoinable(table)
        val headcount = call.body.int("headcount").coerceAtLeast(0)
        g.tables += GroupTable(table.id, headcount)
        event(g, "add_table", call, table.id, headcount)
        return groupJson(g)
    }

    /** 移出一张非主桌；剩不到 2 张时自动解除。桌台自己的订单留给它。 */
    private fun removeTable(g: TableGroup, tableId: String, call: Call): JsonElement {
        val member = g.tables.firstOrNull { it.tableId == tableId } ?: throw ApiFail(40400, "桌台不在该联台组中")
        if (tableId == g.primaryTableId) throw ApiFail(40000, "主桌不能移出，请先改主桌")
        g.tables.remove(member)
        event(g, "remove_table", call, tableId)
        autoDissolve(g, call)
        return groupJson(g)
    }

    private fun changePrimary(g: TableGroup, call: Call): JsonElement {
        val id = call.body.str("primary_table_id")
        if (g.tables.none { it.tableId == id }) throw ApiFail(40000, "新主桌须是组内桌台")
        if (id != g.primaryTableId) {
            g.primaryTableId = id
            event(g, "change_primary", call, id)
        }
        return groupJson(g)
    }

    /** 拆台：一张桌台（可为主桌，须给新主桌）带着自己的订单离组，其余桌可改人数。 */
    private fun split(g: TableGroup, call: Call): JsonElement {
        val tableId = call.body.str("table_id")
        val member = g.tables.firstOrNull { it.tableId == tableId } ?: throw ApiFail(40400, "桌台不在该联台组中")
        if (tableId == g.primaryTableId) {
            val next = call.body.str("new_primary_id")
            if (next.isEmpty() || next == tableId || g.tables.none { it.tableId == next }) throw ApiFail(40000, "拆出主桌须指定新主桌")
            g.primaryTableId = next
        }
        g.tables.remove(member)
        call.body.obj("headcounts").forEach { (id, value) ->
            val count = (value as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: return@forEach
            g.tables.firstOrNull { it.tableId == id }?.headcount = count.coerceAtLeast(0)
        }
        event(g, "split_table", call, tableId, member.headcount, call.body.str("reason").trim())
        autoDissolve(g, call)
        return groupJson(g)
    }

    private fun autoDissolve(g: TableGroup, call: Call) {
        if (g.tables.size < 2) {
            g.status = "dissolved"
            g.closedAt = state.now()
            event(g, "auto_dissolve", call)
        }
    }

    /** 解除：各桌保留自己的订单；组里还有未结菜品时拒绝。 */
    private fun dissolve(g: TableGroup, call: Call): JsonElement {
        if (openOrders(g).any { o -> o.items.any { it.quantity > 0 } }) {
            throw ApiFail(40900, "联台组还有未结菜品，请先结账或整组撤台")
        }
        g.status = "dissolved"
        g.closedAt = state.now()
        event(g, "dissolve", call)
        return buildJsonObject { put("ok", true) }
    }

    /** 整组撤台：组内进行中的订单全部取消，桌台空出。 */
    private fun cancel(g: TableGroup, call: Call): JsonElement {
        openOrders(g).forEach {
            it.status = "cancelled"
            g.orderIds += it.id
        }
        g.status = "cancelled"
        g.closedAt = state.now()
        event(g, "cancel", call)
        return buildJsonObject { put("ok", true) }
    }

    /**
     * 整组现金 / 扫码结账：应收 = 各桌进行中订单合计；折让仅店主可填（须有原因）；apply_deposit 时用组内桌台已落座预订
     * 的已付订金抵扣（最多抵到折让后金额，多出的经支付网关原路退回）。expected_total_cents 与当前应收不符时拒绝（账单已变）。
     * 扫码时先问支付网关，未付款不改任何状态。
     */
    private fun checkout(g: TableGroup, call: Call, scan: Boolean): JsonElement {
        val body = call.body
        val payType = if (scan) "wechat" else body.str("pay_type").ifEmpty { "cash" }
        if (!scan && payType != "cash") throw ApiFail(40000, "联台结账仅支持现金")
        val orders = openOrders(g)
        val gross = orders.sumOf { it.totalCents }
        if (gross <= 0) throw ApiFail(40000, "联台组还没有菜品")
        if (body.containsKey("expected_total_cents") && body.long("expected_total_cents") != gross) {
            throw ApiFail(40900, "账单已变化，请刷新后重试")
        }
        val concession = body.long("concession_cents")
        if (concession < 0 || concession > gross) throw ApiFail(40000, "折让金额不正确")
        if (concession > 0 && call.account.role != "owner") throw ApiFail(40300, "折让仅店主可操作")
        val reason = body.str("concession_reason").trim()
        if (concession > 0 && reason.isEmpty()) throw ApiFail(40000, "请选择折让原因")
        val afterConcession = gross - concession
        val deposits = depositReservations(g)
        val available = deposits.sumOf { it.depositCents }
        val apply = (body["apply_deposit"] as? JsonPrimitive)?.booleanOrNull == true
        val applied = if (apply) minOf(available, afterConcession) else 0L
        if (apply && body.containsKey("expected_deposit_cents") && body.long("expected_deposit_cents") != applied) {
            throw ApiFail(40900, "订金已变化，请刷新后重试")
        }
        val paid = afterConcession - applied
        if (scan) {
            if (body.str("auth_code").isBlank()) throw ApiFail(40000, "付款码不能为空")
            if (!state.checkout.scanPayPaid) throw ApiFail(40000, "扫码支付未开通（支付通道未签约），请改用现金结账")
        }
        val now = state.now()
        // 实收按各单金额比例分到各单（最后一单取余数），交班汇总按单累计。
        var left = paid
        orders.forEachIndexed { i, o ->
            val share = if (i == orders.lastIndex) left else paid * o.totalCents / gross
            left -= share
            o.status = "closed"
            o.payType = payType
            o.paidCents = share
            if (scan) o.wechatPaidCents = share
            o.paidAt = now
            g.orderIds += o.id
        }
        if (apply) g.depositReservationIds += deposits.map { it.id }
        g.status = "closed"
        g.closedAt = now
        g.settlementId = state.nextId("st-")
        g.grossCents = gross
        g.concessionCents = concession
        g.concessionReason = if (concession > 0) reason else ""
        g.concessionByName = if (concession > 0) call.account.nickname else ""
        g.depositAppliedCents = applied
        g.paidCents = paid
        event(g, "checkout", call)
        val refund = if (apply) available - applied else 0L
        g.depositRefundCents = refund
        g.depositRefundStatus = when {
            refund == 0L -> ""
            state.banquet.gatewayUp -> "success"
            else -> "failed"
        }
        return buildJsonObject {
            put("settlement_id", g.settlementId)
            put("gross_cents", gross)
            put("concession_cents", concession)
            put("concession_reason", g.concessionReason)
            put("concession_by_name", g.concessionByName)
            put("deposit_applied_cents", applied)
            put("deposit_refund_cents", refund)
            put("deposit_refund_status", g.depositRefundStatus)
            put("paid_cents", paid)
        }
    }

    /** 重试结账时失败的订金退款：支付网关仍不通时照旧失败。 */
    private fun retryRefund(g: TableGroup, call: Call): JsonElement {
        if (g.depositRefundStatus != "failed" || call.body.str("settlement_id") != g.settlementId) {
            throw ApiFail(40900, "没有待重试的订金退款")
        }
        if (!state.banquet.gatewayUp) throw ApiFail(40900, "订金退款仍未成功，请稍后再试")
        g.depositRefundStatus = "success"
        return buildJsonObject {
            put("settlement_id", g.settlementId)
            put("status", g.depositRefundStatus)
            put("deposit_refund_cents", g.depositRefundCents)
            put("deposit_refund_status", g.depositRefundStatus)
        }
    }

    /** 按日期（收银机所在时区的日历日，与客户端翻页的日期一致）列出已结账 / 已撤台的组。 */
    private fun history(date: String?): JsonElement {
        val zone = ZoneId.systemDefault()
        val day = date?.takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.now(zone)
        val groups = state.tableGroups.filter {
            it.status in setOf("closed", "cancelled") && it.closedAt?.atZoneSameInstant(zone)?.toLocalDate() == day
        }.sortedByDescending { it.closedAt }
        return buildJsonObject { put("groups", JsonArray(groups.map(::historyJson))) }
    }

    // ---- state reading ----

    private fun openOrders(g: TableGroup): List<Order> = g.tables.mapNotNull { state.openOrderOf(it.tableId) }

    /** 结束的组按记下的订单，进行中的按各桌进行中订单；主桌的单排在最前。 */
    private fun ordersOf(g: TableGroup): List<Order> =
        if (g.status == "open") openOrders(g).sortedByDescending { it.tableId == g.primaryTableId }
        else g.orderIds.mapNotNull { id -> state.orders.firstOrNull { it.id == id } }

    private fun depositReservations(g: TableGroup): List<Reservation> {
        val used = state.tableGroups.flatMap { it.depositReservationIds }.toSet()
        return state.reservations.reservations.filter { r ->
            r.status == "seated" && r.depositStatus == "paid" && r.id !in used && r.tableIds.any { id -> g.tables.any { it.tableId == id } }
        }
    }

    private fun tableNumber(id: String?) = state.tables.firstOrNull { it.id == id }?.number.orEmpty()

    private fun groupJson(g: TableGroup): JsonObject {
        val orders = ordersOf(g)
        val primaryOrder = orders.firstOrNull { it.tableId == g.primaryTableId }
        return buildJsonObject {
            put("id", g.id)
            put("name", g.name)
            put("status", g.status)
            put("primary_table_id", g.primaryTableId)
            put("member_id", g.memberId)
            put("tables", JsonArray(g.tables.map { t ->
                buildJsonObject {
                    put("id", t.tableId)
                    put("table_number", tableNumber(t.tableId))
                    put("status", if (state.openOrderOf(t.tableId) == null) "free" else "dining")
                    put("headcount", t.headcount)
                }
            }))
            put("order", primaryOrder?.let { groupOrderJson(g, it) } ?: kotlinx.serialization.json.JsonNull)
            put("shared_order", primaryOrder?.let { groupOrderJson(g, it) } ?: kotlinx.serialization.json.JsonNull)
            put("table_orders", JsonArray(orders.map { groupOrderJson(g, it) }))
            put("item_count", orders.sumOf { o -> o.items.sumOf { it.quantity } })
            put("items", itemsJson(orders))
            put("total_cents", orders.sumOf { it.totalCents })
            put("deposit_available_cents", if (g.status == "open") depositReservations(g).sumOf { it.depositCents } else 0L)
            put("events", JsonArray(g.events.map(::eventJson)))
        }
    }

    private fun groupOrderJson(g: TableGroup, o: Order) = buildJsonObject {
        put("id", o.id)
        put("order_no", o.orderNo)
        put("pay_amount_cents", if (o.isOpen) o.totalCents else o.paidCents)
        put("billing_scope", if (o.tableId == g.primaryTableId) "shared" else "table")
        put("table_id", o.tableId)
        put("table_number", tableNumber(o.tableId))
        put("status", o.status)
        put("pay_status", if (o.paidAt != null) "paid" else "unpaid")
        put("guest_count", o.guestCount)
        put("net_payable_cents", o.totalCents)
        put("item_count", o.items.sumOf { it.quantity })
    }

    /** 同菜同价同口味同备注合并一行，记下出自哪些桌。 */
    private fun itemsJson(orders: List<Order>): JsonArray {
        val lines = orders.flatMap { o -> o.items.filter { it.quantity > 0 }.map { o to it } }
        val merged = lines.groupBy { (_, i) -> listOf(i.menuItemId.orEmpty(), i.name, i.unitPriceCents.toString(), i.flavorText, i.remark) }
        return JsonArray(merged.values.map { group ->
            val item = group.first().second
            buildJsonObject {
                put("menu_item_id", item.menuItemId.orEmpty())
                put("name", item.name)
                put("flavor", item.flavorText)
                put("remark", item.remark)
                put("unit_price_cents", item.unitPriceCents)
                put("quantity", group.sumOf { it.second.quantity })
                put("amount_cents", group.sumOf { it.second.quantity * it.second.unitPriceCents })
                put("table_numbers", JsonArray(group.map { tableNumber(it.first.tableId) }.distinct().map(::JsonPrimitive)))
            }
        })
    }

    private fun eventJson(e: GroupEvent) = buildJsonObject {
        put("id", e.id)
        put("event_type", e.type)
        put("table_id", e.tableId)
        put("actor_name", e.actorName)
        put("headcount", e.headcount)
        put("reason", e.reason)
        put("created_at", e.at.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
    }

    private fun historyJson(g: TableGroup): JsonObject {
        val orders = ordersOf(g)
        return buildJsonObject {
            put("id", g.id)
            put("name", g.name)
            put("status", g.status)
            put("closed_at", g.closedAt?.truncatedTo(ChronoUnit.SECONDS)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
            put("tables", JsonArray(g.tables.map { JsonPrimitive(tableNumber(it.tableId)) }))
            put("items", itemsJson(orders))
            put("events", JsonArray(g.events.map(::eventJson)))
            put("gross_cents", if (g.status == "closed") g.grossCents else orders.sumOf { it.totalCents })
            put("concession_cents", g.concessionCents)
            put("concession_reason", g.concessionReason)
            put("concession_by_name", g.concessionByName)
            put("deposit_applied_cents", g.depositAppliedCents)
            put("paid_cents", g.paidCents)
            put("settlement_id", g.settlementId)
            put("order_count", orders.size)
            put("primary_order_id", orders.firstOrNull { it.tableId == g.primaryTableId }?.id ?: orders.firstOrNull()?.id)
            put("member_id", g.memberId)
            val member = state.checkout.members.firstOrNull { it.id == g.memberId }
            put("member_name", member?.name.orEmpty())
            val profile = member?.profiles?.let { list -> list.firstOrNull { it.isDefault } ?: list.firstOrNull() }
            put("invoice_profile_title", profile?.title.orEmpty())
            put("invoice_profile_title_type", profile?.titleType.orEmpty())
            put("invoice_profile_tax_no", profile?.taxNo.orEmpty())
            val invoice = state.checkout.invoices.filter { it.groupId == g.id && it.status != "void" }.maxByOrNull { it.createdAt }
            put("invoice_status", invoice?.status.orEmpty())
            put("invoice_title", invoice?.title.orEmpty())
            put("invoice_amount_cents", invoice?.amountCents ?: 0L)
        }
    }

    /** 可开票会员：组的会员与各单挂的会员；可开票额 = 实收（未结账时为应收）减去已登记的非作废发票。 */
    private fun invoiceContext(g: TableGroup): JsonElement {
        val orders = ordersOf(g)
        val memberIds = (listOfNotNull(g.memberId) + orders.map { it.memberId }.filter { it.isNotEmpty() }).distinct()
        val invoiced = state.checkout.invoices.filter { it.groupId == g.id && it.status != "void" }.sumOf { it.amountCents }
        val base = groupInvoiceBaseCents(state, g.id)!!
        return buildJsonObject {
            put("members", JsonArray(memberIds.mapNotNull { id -> state.checkout.members.firstOrNull { it.id == id } }.map { m ->
                buildJsonObject {
                    put("member_id", m.id)
                    put("name", m.name)
                    put("order_id", orders.firstOrNull { it.tableId == g.primaryTableId }?.id ?: orders.firstOrNull()?.id.orEmpty())
                    put("available_cents", (base - invoiced).coerceAtLeast(0))
                    put("order_count", orders.size)
                    put("profiles", JsonArray(m.profiles.map(::profileJson)))
                }
            }))
        }
    }

    private fun JsonObject.strings(key: String): List<String> =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    private companion object {
        const val MAX_TABLES = 10
    }
}

/** 联台组的开票基数：结账后为实收，未结账时为各桌进行中订单的合计；不是联台组 id 时为 null。开票时按组计可开票金额。 */
internal fun groupInvoiceBaseCents(state: BackendState, groupId: String): Long? =
    state.tableGroups.firstOrNull { it.id == groupId }?.let { g ->
        if (g.status == "closed") g.paidCents else g.tables.mapNotNull { state.openOrderOf(it.tableId) }.sumOf { it.totalCents }
    }
