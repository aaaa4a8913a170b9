/*
 * Stands in for the merchant backend (https://<server>/bbq/api/v1): an in-process HTTPS server
 * (okhttp3 MockWebServer with a Dispatcher, certificate from StubTrust) on 127.0.0.1 that answers
 * the client's calls from BackendState. Every reply is the {code, message, data} envelope; a
 * missing or unknown token gets HTTP 401 / 40100, an expired subscription 40301 and a closed store
 * 40302 on every business call (login, subscription/status and banquet/status excepted). Tests
 * use start/shutdown, baseUrl, dropTokens (the login expires), reachable (false: every connection
 * is dropped at once, as if the server were gone) and setStoreClosed; the licences are set paid through
 * state.subscriptionExpiry / state.banquetExpiry by test code only.
 */
package cn.obnetix.merchant.stubs

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

class MerchantBackend(
    val state: BackendState = BackendState.load(File(System.getProperty("user.dir"), "stubs/seed.json")),
) {
    /** 业务失败，回 {code, message}。 */
    class ApiFail(val code: Int, override val message: String) : Exception(message)

    private class IssuedToken(val account: Account, val expiresAt: Long)

    /** [query] = the URL's query parameters (first value of each). */
    class Call(val account: Account, val ids: List<String>, val body: JsonObject, val query: Map<String, String> = emptyMap())

    /**
     * [pattern] 中 `{}` 匹配一段 id；[licensed] = 受订阅/打烊限制；[plain] = 出错时回纯文本（锁台走裸 OkHttp）。
     */
    class Route(
        val method: String,
        pattern: String,
        val licensed: Boolean = true,
        val plain: Boolean = false,
        val handle: (Call) -> JsonElement,
    ) {
        private val parts = pattern.split('/')

        fun match(method: String, segments: List<String>): List<String>? {
            if (method != this.method || segments.size != parts.size) return null
            val ids = mutableListOf<String>()
            parts.forEachIndexed { i, part ->
                if (part == "{}") ids += segments[i] else if (part != segments[i]) return null
            }
            return ids
        }
    }

    private var server: MockWebServer? = null
    private var port = 0
    private val tokens = mutableMapOf<String, IssuedToken>()
    private val signingKey = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "HmacSHA256")

    val baseUrl: String get() = "https://127.0.0.1:$port$BASE_PATH"

    /** false：服务在但每个连接一开就断（客户端只见网络错误）；true：恢复应答。 */
    @Volatile
    var reachable = true

    fun start(): MerchantBackend = apply {
        server = MockWebServer().apply {
            useHttps(StubTrust.serverCertificates.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (reachable) answer(request) else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

                // New connections are dropped at once too, so nothing answers while unreachable.
                override fun peek(): MockResponse =
                    MockResponse().setSocketPolicy(if (reachable) SocketPolicy.KEEP_OPEN else SocketPolicy.DISCONNECT_AT_START)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        port = server!!.port
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    /** 作废所有已签发的 token（下一次请求即「登录已过期」）。 */
    fun dropTokens() = synchronized(state) { tokens.clear() }

    fun setStoreClosed(closed: Boolean) {
        state.shop.isOpen = !closed
    }

    private val routes = listOf(
        Route("GET", "auth/me") { userJson(it.account) },
        Route("PUT", "auth/password") { changePassword(it.account, it.body) },
        Route("GET", "tenant/info") { tenantInfo() },
        Route("GET", "subscription/status", licensed = false) { subscriptionStatus() },
        Route("GET", "banquet/status", licensed = false) { banquetStatus() },
        Route("GET", "user/profile") { profileJson(it.account) },
        Route("PUT", "user/profile") { updateProfile(it.account, it.body) },
        Route("POST", "cashier/terminals/register") { registerTerminal(it.body) },
        Route("GET", "cashier/terminals") { JsonArray(state.terminals.map(::terminalJson)) },
        Route("PATCH", "cashier/terminals/{}") { updateTerminal(it.ids[0], it.body) },
        Route("DELETE", "cashier/terminals/{}") { deleteTerminal(it.ids[0]) },
        Route("GET", "printer") { JsonArray(state.printers.map(::printerJson)) },
        Route("POST", "printer/test") { testPrint(it.body) },
        Route("GET", "shift/current") { shiftCurrent(it.account) },
        Route("POST", "shift/handover") { shiftHandover(it.account) },
        Route("GET", "stats/overview") { statsOverview() },
        Route("GET", "table") { JsonArray(state.tables.map(::tableJson)) },
        Route("GET", "table/{}/dishes") { tableDishes(it.ids[0]) },
        Route("PUT", "table/{}/lock", plain = true) { lockTable(it.ids[0], it.body) },
        Route("POST", "table/{}/move-dishes") { moveDishes(it.ids[0], it.body) },
        Route("POST", "table/{}/merge-table") { mergeTable(it.ids[0], it.body) },
        Route("POST", "table/{}/cancel") { cancelTable(it.ids[0]) },
        Route("POST", "table/{}/temp") { createTempTable(it.ids[0]) },
    ) + OrdersRoutes(this).routes /* first: its literal order/queue-board must win over order/{} */ + CheckoutRoutes(this).routes /* before OrderRoutes: order/member-lookup must win over order/{} */ + OrderRoutes(this).routes + GroupRoutes(this).routes + BanquetRoutes(this).routes + ReservationRoutes(this).routes + FastFoodRoutes(this).routes // + the routes of each area's file (XxxRoutes(this).routes)

    // ---- dispatch ----

    private fun answer(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        if (segments.take(3) != listOf("bbq", "api", "v1")) return envelope(404, 40400, "接口不存在")
        val path = segments.drop(3)
        val method = request.method.orEmpty()
        val text = request.body.readUtf8()
        return synchronized(state) {
            if (method == "POST" && path == listOf("auth", "login")) return@synchronized reply(null) { login(parse(text)) }
            val route = routes.firstOrNull { it.match(method, path) != null }
                ?: return@synchronized envelope(404, 40400, "接口不存在")
            reply(route) {
                val account = authorize(request.getHeader("Authorization"))
                    ?: throw ApiFail(40100, "登录已过期，请重新登录")
                if (route.licensed && state.today().isAfter(state.subscriptionExpiry)) throw ApiFail(40301, "订阅已到期，请续费")
                if (route.licensed && !state.shop.isOpen) throw ApiFail(40302, "门店已打烊")
                val query = request.requestUrl?.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } }.orEmpty()
                route.handle(Call(account, route.match(method, path)!!, parse(text), query))
            }
        }
    }

    private fun parse(text: String): JsonObject = try {
        if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text) as? JsonObject ?: throw ApiFail(40000, "参数错误")
    } catch (_: SerializationException) {
        throw ApiFail(40000, "参数错误")
    }

    private fun reply(route: Route?, work: () -> JsonElement): MockResponse = try {
        envelope(200, 0, "ok", work())
    } catch (e: ApiFail) {
        when {
            route?.plain == true -> MockResponse().setResponseCode(e.code / 100)
                .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(e.message)
            e.code == 40100 && route != null -> envelope(401, e.code, e.message)
            else -> envelope(200, e.code, e.message)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        envelope(500, 50000, "服务器内部错误")
    }

    private fun envelope(http: Int, code: Int, message: String, data: JsonElement = JsonNull) = MockResponse()
        .setResponseCode(http)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(buildJsonObject { put("code", code); put("message", message); put("data", data) }.toString())

    // ---- auth / profile ----

    private fun login(body: JsonObject): JsonElement {
        val account = state.accounts.firstOrNull { it.username == body.str("username") && it.password == body.str("password") }
            ?: throw ApiFail(40100, "账号或密码错误")
        // 收银员登录即开班（没有进行中的班次时）。
        if (account.role == "staff" && openShift(account) == null) {
            state.shifts += Shift(state.nextId("s-"), account.userId, state.now())
        }
        return buildJsonObject {
            put("token", issueToken(account))
            put("user", userJson(account))
        }
    }

    private fun issueToken(account: Account): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val expiresAt = state.now().plusHours(TOKEN_HOURS).toEpochSecond()
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(
            buildJsonObject {
                put("sub", account.userId)
                put("tenant_id", state.shop.tenantId)
                put("exp", expiresAt)
                put("jti", UUID.randomUUID().toString())
            }.toString().toByteArray(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(signingKey) }
        val signature = b64.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        return "$header.$payload.$signature".also { tokens[it] = IssuedToken(account, expiresAt) }
    }

    private fun authorize(header: String?): Account? {
        val token = header?.removePrefix("Bearer ")?.trim() ?: return null
        val issued = tokens[token] ?: return null
        if (issued.expiresAt <= state.now().toEpochSecond()) {
            tokens.remove(token)
            return null
        }
        return issued.account
    }

    private fun userJson(account: Account) = buildJsonObject {
        put("user_id", account.userId)
        put("nickname", account.nickname)
        put("role", account.role)
        put("tenant_id", state.shop.tenantId)
        put("username", account.username)
    }

    private fun profileJson(account: Account) = buildJsonObject {
        put("user_id", account.userId)
        put("role", account.role)
        put("name", account.nickname)
        put("avatar_url", account.avatarUrl)
        put("tenant_id", state.shop.tenantId)
    }

    private fun updateProfile(account: Account, body: JsonObject): JsonElement {
        val name = body.str("name").trim()
        if (name.isEmpty()) throw ApiFail(40000, "昵称不能为空")
        if (name.codePointCount(0, name.length) > 20) throw ApiFail(40000, "昵称不能超过20个字")
        account.nickname = name
        account.avatarUrl = body.str("avatar_url")
        return buildJsonObject {
            put("user_id", account.userId)
            put("username", account.username)
            put("nickname", account.nickname)
            put("role", account.role)
            put("tenant_id", state.shop.tenantId)
            put("wx_avatar", account.avatarUrl)
        }
    }

    /** 改密后该账号的所有登录失效。 */
    private fun changePassword(account: Account, body: JsonObject): JsonElement {
        val password = body.str("new_password")
        if (password.length < 6) throw ApiFail(40000, "密码至少6位")
        if (password.length > 72) throw ApiFail(40000, "密码不能超过72个字符")
        account.password = password
        tokens.values.removeAll { it.account === account }
        return OK
    }

    // ---- store / licences ----

    private fun tenantInfo() = state.shop.let {
        buildJsonObject {
            put("shop_name", it.shopName)
            put("contact_phone", it.contactPhone)
            put("address", it.address)
            put("open_time", it.openTime)
            put("close_time", it.closeTime)
            put("business_day_cutoff", it.businessDayCutoff)
            put("is_open", it.isOpen)
            put("tea_fee_enabled", it.teaFeeEnabled)
            put("tea_fee_cents", it.teaFeeCents)
        }
    }

    private fun subscriptionStatus() = buildJsonObject {
        put("id", state.subscriptionId)
        put("plan", state.subscriptionPlan)
        put("plan_type", state.subscriptionPlan)
        put("start_date", state.subscriptionStart.toString())
        put("expiry_date", state.subscriptionExpiry.toString())
        put("end_date", state.subscriptionExpiry.toString())
        put("status", if (state.today().isAfter(state.subscriptionExpiry)) "expired" else "active")
    }

    private fun banquetStatus(): JsonElement {
        val end = state.banquetExpiry
        val expired = end != null && state.today().isAfter(end)
        val enabled = end != null && !expired
        return buildJsonObject {
            put("in_chain", false)
            put("banquet", buildJsonObject {
                put("subscribed", enabled)
                put("expired", expired)
                put("end_at", end?.toString())
            })
            put("configured_mode", "banquet")
            put("mode", if (enabled) "banquet" else "normal")
            put("banquet_enabled", enabled)
        }
    }

    // ---- terminals / printers ----

    /** 同一 device_key 始终是同一台收银端。 */
    private fun registerTerminal(body: JsonObject): JsonElement {
        val key = body.str("device_key").ifBlank { throw ApiFail(40000, "设备标识不能为空") }
        val terminal = state.terminals.firstOrNull { it.deviceKey == key } ?: run {
            val name = generateSequence(state.terminals.size + 1) { it + 1 }.map { "收银台$it" }
                .first { n -> state.terminals.none { it.name == n } }
            Terminal(state.nextId("term-"), key, name, "").also { state.terminals += it }
        }
        return terminalJson(terminal)
    }

    /** 缺省字段不改；receipt_printer_id 为空串即解绑。 */
    private fun updateTerminal(id: String, body: JsonObject): JsonElement {
        val terminal = terminal(id)
        if (body.containsKey("name")) {
            terminal.name = body.str("name").trim().ifEmpty { throw ApiFail(40000, "名称不能为空") }
        }
        if (body.containsKey("receipt_printer_id")) {
            val printerId = body.str("receipt_printer_id")
            if (printerId.isNotEmpty() && state.printers.none { it.id == printerId }) throw ApiFail(40000, "打印机不存在")
            terminal.receiptPrinterId = printerId
        }
        return terminalJson(terminal)
    }

    private fun deleteTerminal(id: String): JsonElement {
        state.terminals.remove(terminal(id))
        return OK
    }

    private fun terminal(id: String) = state.terminals.firstOrNull { it.id == id } ?: throw ApiFail(40000, "收银端不存在")

    private fun terminalJson(terminal: Terminal) = buildJsonObject {
        put("id", terminal.id)
        put("name", terminal.name)
        put("receipt_printer_id", terminal.receiptPrinterId)
        put("receipt_printer_name", state.printers.firstOrNull { it.id == terminal.receiptPrinterId }?.name.orEmpty())
    }

    private fun printerJson(printer: Printer) = buildJsonObject {
        put("id", printer.id)
        put("name", printer.name)
        put("device_id", printer.deviceId)
        put("print_count", printer.printCount)
        put("is_receipt_printer", printer.isReceiptPrinter)
    }

    private fun testPrint(body: JsonObject): JsonElement {
        val printer = state.printers.firstOrNull { it.id == body.str("printer_id") } ?: throw ApiFail(40000, "打印机不存在")
        val now = state.now()
        val content = listOf(
            "*** 打印测试 ***",
            "门店：${state.shop.shopName}",
            "打印机：${printer.name}（${printer.deviceId}）",
            "时间：${now.format(PRINT_TIME)}",
            "打印机工作正常",
        ).joinToString("\n")
        printer.printCount++
        state.printJobs += PrintJob(printer.id, "test", content, now)
        return buildJsonObject { put("content", content) }
    }

    // ---- shifts / stats ----

    private fun openShift(account: Account) = state.shifts.lastOrNull { it.userId == account.userId && it.endedAt == null }

    private fun shiftCurrent(account: Account) = shiftReply(openShift(account))

    private fun shiftHandover(account: Account): JsonElement {
        val shift = openShift(account) ?: throw ApiFail(40900, "当前没有进行中的班次")
        shift.endedAt = state.now()
        shift.closedReason = "handover"
        return shiftReply(shift)
    }

    private fun shiftReply(shift: Shift?) = buildJsonObject {
        put("shift", shift?.let(::shiftJson) ?: JsonNull)
        put("summary", shift?.let(::summaryJson) ?: JsonNull)
    }

    private fun shiftJson(shift: Shift) = buildJsonObject {
        put("id", shift.id)
        put("user_id", shift.userId)
        put("user_name", state.accounts.firstOrNull { it.userId == shift.userId }?.nickname.orEmpty())
        put("started_at", iso(shift.startedAt))
        put("ended_at", shift.endedAt?.let(::iso))
        put("status", if (shift.endedAt == null) "open" else "closed")
        put("closed_reason", shift.closedReason)
    }

    /** 班次内（开班到交班/现在）已付订单的汇总，按支付方式分列；退款随退款接口加入。 */
    private fun summaryJson(shift: Shift): JsonElement {
        val end = shift.endedAt ?: state.now()
        val paid = state.orders.filter { o -> o.paidAt?.let { !it.isBefore(shift.startedAt) && !it.isAfter(end) } == true }
        fun yuan(orders: List<Order>) = orders.sumOf { it.paidCents } / 100.0
        val revenue = yuan(paid)
        return buildJsonObject {
            put("revenue", revenue)
            put("order_count", paid.size)
            put("net_revenue", revenue)
            put("cash", yuan(paid.filter { it.payType == "cash" }))
            put("wechat", yuan(paid.filter { it.payType == "wechat" }))
            put("third_party", yuan(paid.filter { it.payType == "third_party" }))
            put("balance", yuan(paid.filter { it.payType == "balance" }))
            put("other", yuan(paid.filter { it.payType.isNotEmpty() && it.payType !in PAY_TYPES }))
            put("missing_paid_count", paid.count { it.payType.isEmpty() })
            put("as_of", iso(end))
        }
    }

    private fun statsOverview(): JsonElement {
        val counted = state.orders.filter { it.status != "cancelled" }
        val dayStart = state.businessDayStart()
        return buildJsonObject {
            put("today_order_count", counted.count { !it.openedAt.isBefore(dayStart) })
            put("order_count", counted.size)
        }
    }

    // ---- tables ----

    private fun table(id: String) = state.tables.firstOrNull { it.id == id } ?: throw ApiFail(40400, "桌台不存在")

    private fun tableJson(table: Table) = buildJsonObject {
        val order = state.openOrderOf(table.id)
        put("id", table.id)
        put("table_number", table.number)
        put("status", if (order == null) "free" else "dining")
        put("capacity", table.capacity)
        put("area", table.area)
        put("is_locked", table.locked)
        put("is_temporary", table.isTemporary)
        groupOfTable(state, table.id)?.let { put("group_id", it.id) }
        if (table.isTemporary) {
            put("parent_table_id", table.parentId)
            put("parent_table_number", state.tables.firstOrNull { it.id == table.parentId }?.number.orEmpty())
        }
        if (order != null) {
            put("current_order_id", order.id)
            put("current_amount", order.totalCents / 100.0)
            put("active_item_count", order.items.sumOf { it.quantity })
            put("current_order_status", order.status)
            put("current_opened_at", iso(order.openedAt))
            put("guest_count", order.guestCount)
        }
    }

    private fun tableDishes(tableId: String): JsonElement {
        val order = state.openOrderOf(table(tableId).id) ?: return JsonArray(emptyList())
        return JsonArray(order.items.map { item ->
            buildJsonObject {
                put("id", item.id)
                put("order_id", order.id)
                put("item_name", item.name)
                put("unit", item.unit)
                put("quantity", item.quantity)
                put("unit_price", item.unitPriceCents / 100.0)
                put("total_price", item.quantity * item.unitPriceCents / 100.0)
                put("flavor_text", item.flavorText)
                put("batch_no", item.batchNo)
            }
        })
    }

    private fun lockTable(tableId: String, body: JsonObject): JsonElement {
        val table = table(tableId)
        table.locked = (body["locked"] as? JsonPrimitive)?.booleanOrNull ?: throw ApiFail(40000, "参数错误")
        return buildJsonObject { put("locked", table.locked) }
    }

    /** 转菜：所选菜品（可部分数量）移到目标桌的进行中订单（目标空闲则开台）。 */
    private fun moveDishes(tableId: String, body: JsonObject): JsonElement {
        val source = table(tableId)
        val target = transferTarget(source, body)
        val from = state.openOrderOf(source.id) ?: throw ApiFail(40000, "该桌台没有进行中的订单")
        val picks = linkedMapOf<OrderItem, Int>()
        body.list("items").forEach { pick ->
            val line = from.items.firstOrNull { it.id == pick.str("order_item_id") } ?: throw ApiFail(40000, "菜品不在本桌订单中")
            picks[line] = (picks[line] ?: 0) + pick.int("quantity")
        }
        if (picks.isEmpty()) throw ApiFail(40000, "请选择要转的菜品")
        if (picks.any { (line, quantity) -> quantity < 1 || quantity > line.quantity }) throw ApiFail(40000, "转菜数量超出已点数量")
        return transfer(source, from, target, picks, addGuests = false)
    }

    /** 并台：全部菜品和人数并入目标桌。 */
    private fun mergeTable(tableId: String, body: JsonObject): JsonElement {
        val source = table(tableId)
        val target = transferTarget(source, body)
        val from = state.openOrderOf(source.id) ?: throw ApiFail(40000, "该桌台没有进行中的订单")
        return transfer(source, from, target, from.items.associateWith { it.quantity }, addGuests = true)
    }

    private fun transferTarget(source: Table, body: JsonObject): Table {
        val target = table(body.str("target_table_id"))
        if (target.id == source.id) throw ApiFail(40000, "不能转到本桌")
        return target
    }

    private fun transfer(source: Table, from: Order, target: Table, picks: Map<OrderItem, Int>, addGuests: Boolean): JsonElement {
        val existing = state.openOrderOf(target.id)
        if (existing == null && target.locked) throw ApiFail(40900, "目标桌台已锁定")
        val to = existing ?: Order(state.nextId("o-"), "NO${state.now().format(ORDER_DATE)}${state.nextId("")}", target.id, 0, state.now())
            .also { state.orders += it }
        val batch = (to.items.maxOfOrNull { it.batchNo } ?: 0) + 1
        picks.forEach { (line, quantity) ->
            to.items += OrderItem(state.nextId("i-"), line.menuItemId, line.name, line.unit, quantity, line.unitPriceCents, line.flavorText, batch)
            line.quantity -= quantity
        }
        from.items.removeAll { it.quantity == 0 }
        if (addGuests) to.guestCount += from.guestCount
        val sourceClosed = from.items.isEmpty()
        if (sourceClosed) {
            from.status = "closed"
            release(source)
        }
        return buildJsonObject {
            put("source_closed", sourceClosed)
            put("target_order_id", to.id)
            put("target_table_opened", existing == null)
            put("moved_item_count", picks.size)
            put("moved_quantity", picks.values.sum())
        }
    }

    /** 撤台：取消进行中的订单，桌台空出。 */
    private fun cancelTable(tableId: String): JsonElement {
        val table = table(tableId)
        val order = state.openOrderOf(table.id) ?: throw ApiFail(40000, "该桌台没有进行中的订单")
        order.status = "cancelled"
        release(table)
        return buildJsonObject { put("closed", true) }
    }

    /** 临时桌空出即撤掉。 */
    private fun release(table: Table) {
        if (table.isTemporary) state.tables.remove(table)
    }

    /** 临时桌（拼桌）：编号「主桌号-序号」，排在主桌之后。 */
    private fun createTempTable(parentId: String): JsonElement {
        val parent = table(parentId)
        if (parent.isTemporary) throw ApiFail(40000, "临时桌不能再拼桌")
        val number = generateSequence(1) { it + 1 }.map { "${parent.number}-$it" }
            .first { n -> state.tables.none { it.parentId == parent.id && it.number == n } }
        val temp = Table(state.nextId("t-"), number, parent.capacity, parent.area, parentId = parent.id)
        state.tables.add(state.tables.indexOfLast { it === parent || it.parentId == parent.id } + 1, temp)
        return tableJson(temp)
    }

    private fun iso(time: OffsetDateTime): String = time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private companion object {
        const val BASE_PATH = "/bbq/api/v1"
        const val TOKEN_HOURS = 12L
        val OK = buildJsonObject { put("ok", true) }
        val PAY_TYPES = setOf("cash", "wechat", "third_party", "balance")
        val PRINT_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val ORDER_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    }
}
