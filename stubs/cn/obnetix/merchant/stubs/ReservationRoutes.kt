/*
 * Stands in for the merchant backend's reservations (预订, part of the banquet edition):
 * banquet/reservations/… (list, day availability, create, edit, confirm, reject, cancel with the
 * paid deposit refunded or forfeited, seat — which opens the first table's order with the
 * pre-ordered dishes —, no-show, complete, dish confirmation, deposits: offline, native QR, refund),
 * banquet/invites/… and banquet/guests/…. Everything is computed from BackendState (ReservationData
 * below, seeded from seed.json's "reservations" with dates relative to today; the tables and orders
 * are BackendState's own). Statuses move as the client expects: requested → pending (deposit to
 * collect, held until hold_expires_at) / confirmed → seated → completed, with rejected, cancelled,
 * no_show and expired on the side. The edition is a licence: while BackendState.banquetExpiry is
 * unset or past every call answers 40300. The payment gateway behind the QR deposit is an outside
 * machine: a native deposit stays unpaid unless a test sets [ReservationData.gatewayPaid]; the
 * mini-program code of an invite is an outside service too and answers with qr_error.
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Call
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReservationDish(val id: String, val menuItemId: String?, val name: String, val priceCents: Long, val qty: Int, val sortNo: Int) {
    var confirmedAt: OffsetDateTime? = null
    var broughtAt: OffsetDateTime? = null
}

class ReservationDeposit(val id: String, val outTradeNo: String, val amountCents: Long, val channel: String, val note: String, val createdAt: OffsetDateTime) {
    /** pending → paid → refunded；forfeited（取消时没收）；cancelled（取消时未付）。 */
    var status = "pending"
    var refundedCents = 0L
    var paidAt: OffsetDateTime? = null
    var refundedAt: OffsetDateTime? = null
}

class ReservationInvite(
    val id: String, val reservationId: String, val token: String, val title: String, val hostName: String, val message: String,
    val showDishes: Boolean, val showSeat: Boolean, val expiresAt: OffsetDateTime, val createdAt: OffsetDateTime,
) {
    var status = "active"
}

class ReservationGuest(val id: String, val reservationId: String, val inviteId: String?, val token: String) {
    var name = ""
    var phone = ""
    var tableId: String? = null
    var seatLabel = ""
    var note = ""
    var rsvp = "pending"
}

/** 预订：状态见文件头；[tableIds] 为占用的桌台（BackendState.tables 的 id）。 */
class Reservation(val id: String, val source: String, val createdAt: OffsetDateTime) {
    var status = "requested"
    var reserveDate: LocalDate = LocalDate.now()
    var mealSession = "lunch"
    var headcount = 1
    var contactName = ""
    var contactPhone = ""
    var arrivalTime = "18:00"
    var tablePreference = ""
    var note = ""
    var depositCents = 0L
    /** none | pending | paid | refunded | forfeited。 */
    var depositStatus = "none"
    var holdExpiresAt: OffsetDateTime? = null
    var memberId: String? = null
    var rejectReason = ""
    var cancelReason = ""
    var confirmedAt: OffsetDateTime? = null
    var orderId: String? = null
    var orderNo = ""
    var seatedAt: OffsetDateTime? = null
    var tableIds = listOf<String>()
    val dishes = mutableListOf<ReservationDish>()
    val deposits = mutableListOf<ReservationDeposit>()
}

class ReservationData {
    val reservations = mutableListOf<Reservation>()
    val invites = mutableListOf<ReservationInvite>()
    val guests = mutableListOf<ReservationGuest>()
    /** 扫码订金背后的支付网关是外部机器：默认不到账，只有测试可以设为已付。 */
    @Volatile var gatewayPaid = false

    /**
     * 种子的 "reservations"：[{id, status, source, date_offset_days, meal_session, contact_name, contact_phone, headcount,
     * arrival_time, table_preference, table_ids, dishes:[{menu_item_id, qty}], deposit_cents, hold_minutes}]。
     */
    fun load(seed: JsonObject, state: BackendState) {
        val now = state.now()
        seed.list("reservations").forEach { r ->
            reservations += Reservation(r.str("id"), r.str("source").ifEmpty { "app" }, now.minusHours(1)).apply {
                status = r.str("status")
                reserveDate = state.today().plusDays(r.long("date_offset_days"))
                mealSession = r.str("meal_session")
                headcount = r.int("headcount")
                contactName = r.str("contact_name")
                contactPhone = r.str("contact_phone")
                arrivalTime = r.str("arrival_time").ifEmpty { "18:00" }
                tablePreference = r.str("table_preference")
                tableIds = (r["table_ids"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
                r.list("dishes").forEachIndexed { i, d ->
                    val dish = state.dishes.first { it.id == d.str("menu_item_id") }
                    dishes += ReservationDish(state.nextId("rd-"), dish.id, dish.name, dish.priceCents, d.int("qty"), i + 1)
                }
                depositCents = r.long("deposit_cents")
                depositStatus = if (depositCents > 0) "pending" else "none"
                if (status == "pending") holdExpiresAt = now.plusMinutes(r.long("hold_minutes"))
                if (status == "confirmed") confirmedAt = now.minusMinutes(30)
            }
        }
    }
}

class ReservationRoutes(private val backend: MerchantBackend) {
    private val state get() = backend.state
    private val data get() = backend.state.reservations

    val routes = listOf(
        Route("GET", "banquet/reservations") { edition(); list(it.query) },
        Route("POST", "banquet/reservations") { edition(); create(it.body) },
        Route("GET", "banquet/reservations/availability") { edition(); availability(date(it.query["date"].orEmpty()), session(it.query["session"].orEmpty()), null) },
        Route("GET", "banquet/reservations/{}") { edition(); json(reservation(it.ids[0])) },
        Route("PATCH", "banquet/reservations/{}") { edition(); update(reservation(it.ids[0]), it.body) },
        Route("POST", "banquet/reservations/{}/confirm") { edition(); confirm(reservation(it.ids[0]), it.body) },
        Route("POST", "banquet/reservations/{}/reject") { edition(); reject(reservation(it.ids[0]), it.body) },
        Route("POST", "banquet/reservations/{}/cancel") { edition(); cancel(reservation(it.ids[0]), it.body) },
        Route("POST", "banquet/reservations/{}/seat") { edition(); seat(reservation(it.ids[0]), it.body.bool("bring_dishes")) },
        Route("POST", "banquet/reservations/{}/no-show") { edition(); end(reservation(it.ids[0]), setOf("pending", "confirmed"), "no_show") },
        Route("POST", "banquet/reservations/{}/complete") { edition(); end(reservation(it.ids[0]), setOf("seated"), "completed") },
        Route("POST", "banquet/reservations/{}/dishes/{}/confirm") { edition(); confirmDish(reservation(it.ids[0]), it.ids[1]) },
        Route("POST", "banquet/reservations/{}/deposits") { edition(); createDeposit(reservation(it.ids[0]), it.body) },
        Route("GET", "banquet/reservations/{}/deposits") { edition(); buildJsonObject { put("list", JsonArray(reservation(it.ids[0]).deposits.map(::depositJson))) } },
        Route("GET", "banquet/reservations/{}/deposits/{}") { edition(); pollDeposit(reservation(it.ids[0]), it.ids[1]) },
        Route("POST", "banquet/reservations/{}/deposits/{}/refund") { edition(); refund(reservation(it.ids[0]), it.ids[1]) },
        Route("GET", "banquet/reservations/{}/invites") { edition(); inviteList(reservation(it.ids[0])) },
        Route("POST", "banquet/reservations/{}/invites") { edition(); createInvite(reservation(it.ids[0]), it.body) },
        Route("POST", "banquet/invites/{}/revoke") { edition(); revoke(it.ids[0]) },
        Route("GET", "banquet/reservations/{}/guests") { edition(); guestList(reservation(it.ids[0])) },
        Route("POST", "banquet/reservations/{}/guests") { edition(); createGuest(reservation(it.ids[0]), it.body) },
        Route("PATCH", "banquet/guests/{}") { edition(); updateGuest(guest(it.ids[0]), it.body) },
        Route("DELETE", "banquet/guests/{}") { edition(); data.guests.remove(guest(it.ids[0])); OK },
        Route("POST", "banquet/guests/{}/invite") { edition(); guestLink(guest(it.ids[0])) },
    )

    // ---- licence / lookups ----

    private fun edition() {
        val end = state.banquetExpiry
        if (end == null || state.today().isAfter(end)) throw ApiFail(40300, "宴席版未开通或已到期")
    }

    /** 网关到账（测试设 gatewayPaid）后，下一次读到该预订时待付的扫码订金即已付。 */
    private fun reservation(id: String) = (data.reservations.firstOrNull { it.id == id } ?: throw ApiFail(40400, "预订不存在")).also { r ->
        if (data.gatewayPaid) r.deposits.filter { it.status == "pending" && it.channel == "native" }.forEach { markPaid(r, it) }
    }

    private fun guest(id: String) = data.guests.firstOrNull { it.id == id } ?: throw ApiFail(40400, "好友不存在")

    private fun date(text: String) = try {
        LocalDate.parse(text.trim())
    } catch (_: Exception) {
        throw ApiFail(40000, "日期格式不正确")
    }

    private fun session(text: String) = text.takeIf { it == "lunch" || it == "dinner" } ?: throw ApiFail(40000, "市别不正确")

    /** 展示用状态：待确认且保留期已过即「已过期」。 */
    private fun effective(r: Reservation) =
        if (r.status == "pending" && r.holdExpiresAt?.isBefore(state.now()) == true) "expired" else r.status

    /** 占着桌台的预订：待确认（未过期）、已确认、已落座。 */
    private fun holding(r: Reservation) = effective(r) in setOf("pending", "confirmed", "seated")

    // ---- availability ----

    /** 某日某市别每张桌台的状态；[except] 的预订不算占用（改桌/确认时用）。 */
    private fun tableStatuses(date: LocalDate, session: String, except: Reservation?): List<Pair<Table, Pair<String, String?>>> =
        state.tables.filter { !it.isTemporary }.map { table ->
            val holder = data.reservations.firstOrNull {
                it !== except && holding(it) && it.reserveDate == date && it.mealSession == session && table.id in it.tableIds
            }
            val status = when {
                holder != null && holder.status == "seated" -> "occupied"
                holder != null && holder.status == "confirmed" -> "confirmed"
                holder != null -> "held"
                date == state.today() && state.openOrderOf(table.id) != null -> "occupied"
                table.locked -> "locked"
                else -> "free"
            }
            table to (status to holder?.id)
        }

    private fun availability(date: LocalDate, session: String, except: Reservation?): JsonElement {
        val rows = tableStatuses(date, session, except)
        val count = { s: String -> rows.count { it.second.first == s } }
        return buildJsonObject {
            put("date", date.toString())
            put("session", session)
            put("tables", JsonArray(rows.map { (table, status) ->
                buildJsonObject {
                    put("table_id", table.id)
                    put("table_number", table.number)
                    put("capacity", table.capacity)
                    put("area", table.area)
                    put("status", status.first)
                    status.second?.let { put("reservation_id", it) }
                }
            }))
            put("counts", buildJsonObject { listOf("free", "held", "confirmed", "occupied", "locked").forEach { put(it, count(it)) } })
            put("total", rows.size)
            put("remaining", count("free") + count("locked"))
        }
    }

    /** 桌台必须存在且在该场次可订（空闲 / 锁台），否则 40900。 */
    private fun checkTables(tableIds: List<String>, date: LocalDate, session: String, except: Reservation?) {
        if (tableIds.isEmpty()) throw ApiFail(40000, "请至少选择一个桌台")
        val statuses = tableStatuses(date, session, except).associate { it.first.id to it }
        tableIds.forEach { id ->
            val (table, status) = statuses[id] ?: throw ApiFail(40400, "桌台不存在")
            if (status.first != "free" && status.first != "locked") throw ApiFail(40900, "桌台 ${table.number} 该场次已被占用")
        }
    }

    // ---- reservations ----

    private fun list(query: Map<String, String>): JsonElement {
        val date = query["date"].orEmpty().takeIf { it.isNotBlank() }?.let(::date)
        val session = query["session"].orEmpty().takeIf { it.isNotBlank() }
        val status = query["status"].orEmpty().takeIf { it.isNotBlank() }
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (query["page_size"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
        val matched = data.reservations.filter {
            (date == null || it.reserveDate == date) && (session == null || it.mealSession == session) &&
                (status == null || effective(it) == status)
        }.sortedWith(compareBy({ it.reserveDate }, { it.arrivalTime }, { it.createdAt }))
        return buildJsonObject {
            put("list", JsonArray(matched.drop((page - 1) * size).take(size).map(::json)))
            put("total", matched.size)
            put("page", page)
            put("page_size", size)
        }
    }

    private fun create(body: JsonObject): JsonElement {
        val date = date(body.str("reserve_date"))
        val session = session(body.str("meal_session"))
        val name = body.str("contact_name").trim().ifEmpty { throw ApiFail(40000, "请填写联系人") }
        val phone = body.str("contact_phone").trim().ifEmpty { throw ApiFail(40000, "请填写联系电话") }
        val headcount = body.int("headcount").takeIf { it > 0 } ?: throw ApiFail(40000, "人数必须大于 0")
        val tableIds = body.strings("table_ids")
        checkTables(tableIds, date, session, null)
        val r = Reservation(state.nextId("r-"), "app", state.now()).apply {
            reserveDate = date
            mealSession = session
            this.headcount = headcount
            contactName = name
            contactPhone = phone
            arrivalTime = body.str("arrival_time").ifEmpty { "18:00" }
            tablePreference = body.str("table_preference")
            note = body.str("note")
            memberId = body.str("member_id").ifEmpty { null }
            this.tableIds = tableIds
            body.list("dishes").forEachIndexed { i, d ->
                dishes += ReservationDish(
                    state.nextId("rd-"), d.str("menu_item_id").ifEmpty { null }, d.str("item_name"), d.long("price_cents"),
                    d.int("qty").takeIf { it > 0 } ?: 1, i + 1,
                )
            }
        }
        setDeposit(r, body.long("deposit_cents"))
        data.reservations += r
        return json(r)
    }

    /** 有订金：待确认（保留 24 小时，等收款）；无订金或已付：直接确认。 */
    private fun setDeposit(r: Reservation, cents: Long) {
        if (cents < 0) throw ApiFail(40000, "订金不能为负数")
        if (r.depositStatus != "paid") {
            r.depositCents = cents
            r.depositStatus = if (cents > 0) "pending" else "none"
        }
        if (r.depositStatus == "pending") {
            r.status = "pending"
            r.holdExpiresAt = state.now().plusHours(HOLD_HOURS)
        } else {
            r.status = "confirmed"
            r.holdExpiresAt = null
            r.confirmedAt = state.now()
        }
    }

    private fun update(r: Reservation, body: JsonObject): JsonElement {
        if (effective(r) !in setOf("requested", "pending", "confirmed")) throw ApiFail(40000, "该预订当前状态不能修改")
        val date = body.str("reserve_date").takeIf { it.isNotEmpty() }?.let(::date) ?: r.reserveDate
        val session = body.str("meal_session").takeIf { it.isNotEmpty() }?.let(::session) ?: r.mealSession
        val moves = body.containsKey("table_ids") || date != r.reserveDate || session != r.mealSession
        if (moves && r.depositStatus == "paid") throw ApiFail(40000, "已付订金的预订不能改桌，请取消后重订")
        val tableIds = if (body.containsKey("table_ids")) body.strings("table_ids") else r.tableIds
        if (moves) checkTables(tableIds, date, session, r)
        r.reserveDate = date
        r.mealSession = session
        r.tableIds = tableIds
        if (body.containsKey("headcount")) r.headcount = body.int("headcount").takeIf { it > 0 } ?: throw ApiFail(40000, "人数必须大于 0")
        if (body.containsKey("contact_name")) r.contactName = body.str("contact_name")
        if (body.containsKey("contact_phone")) r.contactPhone = body.str("contact_phone")
        if (body.containsKey("arrival_time")) r.arrivalTime = body.str("arrival_time")
        if (body.containsKey("table_preference")) r.tablePreference = body.str("table_preference")
        if (body.containsKey("note")) r.note = body.str("note")
        if (body.containsKey("member_id")) r.memberId = body.str("member_id").ifEmpty { null }
        return json(r)
    }

    private fun confirm(r: Reservation, body: JsonObject): JsonElement {
        if (effective(r) !in setOf("requested", "pending")) throw ApiFail(40000, "只有待处理或待确认的预订可以确认")
        val date = date(body.str("reserve_date"))
        val session = session(body.str("meal_session"))
        val headcount = body.int("headcount").takeIf { it > 0 } ?: throw ApiFail(40000, "人数必须大于 0")
        val tableIds = body.strings("table_ids")
        checkTables(tableIds, date, session, r)
        r.reserveDate = date
        r.mealSession = session
        r.headcount = headcount
        r.tableIds = tableIds
        setDeposit(r, body.long("deposit_cents"))
        return json(r)
    }

    private fun reject(r: Reservation, body: JsonObject): JsonElement {
        if (r.status != "requested") throw ApiFail(40000, "只有待处理的申请可以拒绝")
        r.rejectReason = body.str("reason").trim().ifEmpty { throw ApiFail(40000, "请填写拒绝原因") }
        r.status = "rejected"
        return json(r)
    }

    /** 已付订金必须选退款（取消后在订金区退）或没收；未付的订金单作废。 */
    private fun cancel(r: Reservation, body: JsonObject): JsonElement {
        if (effective(r) !in setOf("requested", "pending", "confirmed")) throw ApiFail(40000, "该预订当前状态不能取消")
        val action = body.str("deposit_action")
        if (r.depositStatus == "paid") {
            when (action) {
                "forfeit" -> {
                    r.deposits.filter { it.status == "paid" }.forEach { it.status = "forfeited" }
                    r.depositStatus = "forfeited"
                }
                "refund" -> Unit
                else -> throw ApiFail(40000, "已付订金必须选择退款或没收")
            }
        }
        r.deposits.filter { it.status == "pending" }.forEach { it.status = "cancelled" }
        r.cancelReason = body.str("reason").trim()
        r.status = "cancelled"
        return json(r)
    }

    /** 落座：首张桌台开单（人数为预订人数），可带入未带入过的预点菜（按当前菜单价）。 */
    private fun seat(r: Reservation, bringDishes: Boolean): JsonElement {
        if (effective(r) != "confirmed") throw ApiFail(40000, "只有已确认的预订可以落座")
        val table = state.tables.firstOrNull { it.id == r.tableIds.firstOrNull() } ?: throw ApiFail(40000, "预订还没有桌台")
        if (state.openOrderOf(table.id) != null) throw ApiFail(40900, "桌台 ${table.number} 正在就餐中")
        val now = state.now()
        val order = Order(state.nextId("o-"), "NO${now.format(ORDER_DATE)}${state.nextId("")}", table.id, r.headcount, now)
        state.orders += order
        if (bringDishes) {
            r.dishes.filter { it.broughtAt == null }.forEach { dish ->
                val menu = state.dishes.firstOrNull { it.id == dish.menuItemId }
                order.items += OrderItem(
                    state.nextId("i-"), menu?.id, dish.name, menu?.unit ?: "份", dish.qty, menu?.priceCents ?: dish.priceCents, "", 1,
                )
                dish.broughtAt = now
            }
        }
        r.orderId = order.id
        r.orderNo = order.orderNo
        r.seatedAt = now
        r.status = "seated"
        return json(r)
    }

    private fun end(r: Reservation, from: Set<String>, to: String): JsonElement {
        if (effective(r) !in from) throw ApiFail(40000, "该预订当前状态不能执行此操作")
        r.status = to
        return OK
    }

    private fun confirmDish(r: Reservation, dishId: String): JsonElement {
        val dish = r.dishes.firstOrNull { it.id == dishId } ?: throw ApiFail(40400, "菜品不存在")
        if (effective(r) in setOf("completed", "cancelled", "rejected", "no_show", "expired")) throw ApiFail(40000, "该预订已结束")
        if (dish.confirmedAt == null) dish.confirmedAt = state.now()
        return OK
    }

    // ---- deposits ----

    private fun createDeposit(r: Reservation, body: JsonObject): JsonElement {
        if (effective(r) !in setOf("pending", "confirmed")) throw ApiFail(40000, "该预订当前状态不能收订金")
        if (r.depositStatus == "paid") throw ApiFail(40900, "订金已支付")
        val channel = body.str("channel")
        val amount = body.long("amount_cents").takeIf { it > 0 } ?: r.depositCents
        if (amount <= 0) throw ApiFail(40000, "订金金额必须大于 0")
        val deposit = ReservationDeposit(state.nextId("rdp-"), "RD${state.nextId("")}", amount, channel, body.str("note"), state.now())
        return when (channel) {
            "offline" -> {
                r.deposits += deposit
                markPaid(r, deposit)
                depositJson(deposit)
            }
            "native" -> {
                r.deposits.filter { it.status == "pending" }.forEach { it.status = "cancelled" }
                r.deposits += deposit
                // In this stub, code_url is assembled locally from the out trade number and
                // nothing is sent to a gateway. With WeChat Pay's Native payment, the code_url is
                // returned by the payment platform when the order is placed, so scanning this QR
                // code reaches no real payment.
                val codeUrl = "weixin://wxpay/bizpayurl?pr=${deposit.outTradeNo}"
                buildJsonObject {
                    put("deposit", depositJson(deposit))
                    put("code_url", codeUrl)
                    put("qr_png_base64", qrPng(codeUrl))
                }
            }
            else -> throw ApiFail(40000, "收款方式不正确")
        }
    }

    /** 查询一笔订金（扫码单何时变已付见 [reservation]）。 */
    private fun pollDeposit(r: Reservation, depositId: String): JsonElement {
        val deposit = r.deposits.firstOrNull { it.id == depositId } ?: throw ApiFail(40400, "订金不存在")
        return depositJson(deposit)
    }

    /** 订金到账：预订订金已付，待确认的预订转已确认。 */
    private fun markPaid(r: Reservation, deposit: ReservationDeposit) {
        deposit.status = "paid"
        deposit.paidAt = state.now()
        r.depositCents = deposit.amountCents
        r.depositStatus = "paid"
        if (r.status == "pending") setDeposit(r, deposit.amountCents)
    }

    private fun refund(r: Reservation, depositId: String): JsonElement {
        val deposit = r.deposits.firstOrNull { it.id == depositId } ?: throw ApiFail(40400, "订金不存在")
        if (deposit.status != "paid") throw ApiFail(40000, "只有已支付的订金可以退款")
        deposit.status = "refunded"
        deposit.refundedCents = deposit.amountCents
        deposit.refundedAt = state.now()
        if (r.deposits.none { it.status == "paid" }) r.depositStatus = "refunded"
        return depositJson(deposit)
    }

    // ---- invites ----

    private fun inviteList(r: Reservation) = buildJsonObject {
        put("list", JsonArray(data.invites.filter { it.reservationId == r.id }.sortedByDescending { it.createdAt }.map(::inviteJson)))
    }

    private fun createInvite(r: Reservation, body: JsonObject): JsonElement {
        if (effective(r) !in setOf("pending", "confirmed")) throw ApiFail(40000, "只有待确认或已确认的预订可以发邀请函")
        val title = body.str("title").trim().ifEmpty { throw ApiFail(40000, "请填写邀请函标题") }
        val days = if (body.containsKey("expires_in_days")) body.int("expires_in_days") else 7
        if (days !in 1..365) throw ApiFail(40000, "有效期请填 1–365 天")
        val now = state.now()
        val invite = ReservationInvite(
            state.nextId("ri-"), r.id, UUID.randomUUID().toString().replace("-", ""), title, body.str("host_name"), body.str("message"),
            body.bool("show_dishes"), if (body.containsKey("show_seat")) body.bool("show_seat") else true, now.plusDays(days.toLong()), now,
        )
        data.invites += invite
        return inviteJson(invite)
    }

    private fun revoke(id: String): JsonElement {
        val invite = data.invites.firstOrNull { it.id == id } ?: throw ApiFail(40400, "邀请函不存在")
        invite.status = "revoked"
        return OK
    }

    // ---- guests ----

    private fun guestList(r: Reservation) = buildJsonObject {
        put("list", JsonArray(data.guests.filter { it.reservationId == r.id }.map(::guestJson)))
    }

    private fun createGuest(r: Reservation, body: JsonObject): JsonElement {
        val name = body.str("name").trim().ifEmpty { throw ApiFail(40000, "请填写好友姓名") }
        val phone = body.str("phone").trim()
        if (data.guests.any { it.reservationId == r.id && it.name == name && it.phone == phone }) throw ApiFail(40900, "该好友已添加")
        val guest = ReservationGuest(state.nextId("rg-"), r.id, body.str("invite_id").ifEmpty { null }, UUID.randomUUID().toString().replace("-", ""))
        guest.name = name
        guest.phone = phone
        guest.note = body.str("note")
        seatGuest(r, guest, body.str("table_id").ifEmpty { null }, body.str("seat_label").trim())
        data.guests += guest
        return guestJson(guest)
    }

    /** table_id：缺省 = 不变，null = 清座，"id" = 排到该桌。 */
    private fun updateGuest(guest: ReservationGuest, body: JsonObject): JsonElement {
        val r = reservation(guest.reservationId)
        if (body.containsKey("name")) guest.name = body.str("name").trim().ifEmpty { throw ApiFail(40000, "请填写好友姓名") }
        if (body.containsKey("phone")) guest.phone = body.str("phone").trim()
        if (body.containsKey("note")) guest.note = body.str("note")
        when (val table = body["table_id"]) {
            null -> if (body.containsKey("seat_label")) seatGuest(r, guest, guest.tableId, body.str("seat_label").trim())
            is JsonNull -> seatGuest(r, guest, null, "")
            else -> seatGuest(r, guest, (table as JsonPrimitive).content, body.str("seat_label").trim())
        }
        return guestJson(guest)
    }

    /** 桌台须是本预订的桌，且同桌同座位号只能一人。 */
    private fun seatGuest(r: Reservation, guest: ReservationGuest, tableId: String?, seat: String) {
        if (tableId != null) {
            if (tableId !in r.tableIds) throw ApiFail(40000, "桌台不属于该预订")
            if (seat.isEmpty()) throw ApiFail(40000, "选择桌台后必须填写座位号")
            if (data.guests.any { it !== guest && it.reservationId == r.id && it.tableId == tableId && it.seatLabel == seat }) {
                throw ApiFail(40900, "该座位已有好友")
            }
        }
        guest.tableId = tableId
        guest.seatLabel = if (tableId == null) "" else seat
    }

    private fun guestLink(guest: ReservationGuest) = buildJsonObject {
        put("guest_token", guest.token)
        put("link", "/pages/banquet/guest/index?token=${guest.token}")
    }

    // ---- JSON ----

    private fun json(r: Reservation): JsonElement = buildJsonObject {
        put("id", r.id)
        put("status", r.status)
        put("effective_status", effective(r))
        put("reserve_date", r.reserveDate.toString())
        put("meal_session", r.mealSession)
        put("headcount", r.headcount)
        put("contact_name", r.contactName)
        put("contact_phone", r.contactPhone)
        put("arrival_time", r.arrivalTime)
        put("table_preference", r.tablePreference)
        put("note", r.note)
        put("deposit_cents", r.depositCents)
        put("deposit_status", r.depositStatus)
        r.holdExpiresAt?.let { put("hold_expires_at", iso(it)) }
        r.memberId?.let { put("member_id", it) }
        state.checkout.members.firstOrNull { it.id == r.memberId }?.let { m -> put("member", buildJsonObject { put("id", m.id); put("phone", m.phone) }) }
        put("source", r.source)
        put("reject_reason", r.rejectReason)
        put("cancel_reason", r.cancelReason)
        put("created_at", iso(r.createdAt))
        r.confirmedAt?.let { put("confirmed_at", iso(it)) }
        r.orderId?.let { put("order_id", it) }
        put("order_no", r.orderNo)
        r.seatedAt?.let { put("seated_at", iso(it)) }
        put("tables", JsonArray(r.tableIds.mapNotNull { id -> state.tables.firstOrNull { it.id == id } }.map { table ->
            buildJsonObject {
                put("table_id", table.id)
                put("table_number", table.number)
                put("reserve_date", r.reserveDate.toString())
                put("meal_session", r.mealSession)
                put("active", holding(r))
            }
        }))
        put("dishes", JsonArray(r.dishes.map { d ->
            buildJsonObject {
                put("id", d.id)
                d.menuItemId?.let { put("menu_item_id", it) }
                put("item_name", d.name)
                put("price_cents", d.priceCents)
                put("qty", d.qty)
                put("sort_no", d.sortNo)
                d.confirmedAt?.let { put("confirmed_at", iso(it)) }
                d.broughtAt?.let { put("brought_at", iso(it)) }
            }
        }))
        put("deposits", JsonArray(r.deposits.map(::depositJson)))
    }

    private fun depositJson(d: ReservationDeposit) = buildJsonObject {
        put("id", d.id)
        put("out_trade_no", d.outTradeNo)
        put("amount_cents", d.amountCents)
        put("channel", d.channel)
        put("status", d.status)
        put("refunded_cents", d.refundedCents)
        d.paidAt?.let { put("paid_at", iso(it)) }
        d.refundedAt?.let { put("refunded_at", iso(it)) }
        put("note", d.note)
        put("created_at", iso(d.createdAt))
    }

    private fun inviteJson(i: ReservationInvite) = buildJsonObject {
        put("id", i.id)
        put("tenant_id", state.shop.tenantId)
        put("reservation_id", i.reservationId)
        put("token", i.token)
        put("title", i.title)
        put("host_name", i.hostName)
        put("message", i.message)
        put("show_dishes", i.showDishes)
        put("show_seat", i.showSeat)
        put("status", i.status)
        put("expires_at", iso(i.expiresAt))
        put("created_at", iso(i.createdAt))
        put("updated_at", iso(i.createdAt))
        put("qr_error", "小程序码服务暂不可用")
    }

    private fun guestJson(g: ReservationGuest) = buildJsonObject {
        put("guest", buildJsonObject {
            put("id", g.id)
            put("tenant_id", state.shop.tenantId)
            put("reservation_id", g.reservationId)
            g.inviteId?.let { put("invite_id", it) }
            put("guest_token", g.token)
            put("name", g.name)
            put("phone", g.phone)
            g.tableId?.let { put("table_id", it) }
            put("seat_label", g.seatLabel)
            put("rsvp", g.rsvp)
            put("note", g.note)
        })
        put("table_number", state.tables.firstOrNull { it.id == g.tableId }?.number.orEmpty())
    }

    /** 扫码订金的二维码（code_url 编成 PNG）。 */
    private fun qrPng(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun JsonObject.strings(key: String) = (this[key] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()

    private fun iso(time: OffsetDateTime) = time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private companion object {
        const val HOLD_HOURS = 24L
        val OK = buildJsonObject { put("ok", true) }
        val ORDER_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    }
}
