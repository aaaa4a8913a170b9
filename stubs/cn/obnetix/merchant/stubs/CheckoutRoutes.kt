/*
 * Stands in for the merchant backend's checkout side: cash / member-balance checkout and scan-pay
 * of an order, the discount schemes and an order's whole-order discount, the member attached to an
 * order (lookup by the last four phone digits, attach, detach, account), the members' invoice
 * profiles and the invoices (register, list, issue, void, print). Amounts are computed from
 * BackendState: payable = dishes total less the scheme's discount, rounded down by the round
 * mode at payment; a balance payment lowers the member's balance. Printers are outside machines
 * (a print is recorded in state.printJobs), and so is the payment gateway behind scan-pay: it is
 * a billed service that answers "not opened" unless test code sets state.checkout.scanPayPaid.
 */
package cn.obnetix.merchant.stubs

import cn.obnetix.merchant.stubs.MerchantBackend.ApiFail
import cn.obnetix.merchant.stubs.MerchantBackend.Route
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 会员：余额（分）与开票资料。 */
class Member(val id: String, val name: String, val phone: String, val levelName: String, var balanceCents: Long) {
    val profiles = mutableListOf<InvoiceProfile>()
    val phoneMasked: String get() = if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
}

/** 整单折扣方案：rateBp 850 = 8.5 折（付 85%）。 */
class DiscountScheme(val id: String, val name: String, val rateBp: Int, val staffEnabled: Boolean, val isActive: Boolean)

class InvoiceProfile(
    val id: String,
    val titleType: String,
    val title: String,
    val taxNo: String,
    val email: String,
    val phone: String,
    val isDefault: Boolean,
)

/** 发票（发票信息单）：pending（已登记）→ issued（已开具）；void = 作废。 */
class Invoice(
    val id: String,
    val orderId: String,
    val groupId: String,
    val profileId: String,
    val titleType: String,
    val title: String,
    val taxNo: String,
    val email: String,
    val phone: String,
    val remark: String,
    val amountCents: Long,
    val createdAt: OffsetDateTime,
) {
    var status = "pending"
    var issuedAt: OffsetDateTime? = null
    var issuedBy = ""
    var updatedAt: OffsetDateTime = createdAt
}

/** 结账侧数据：会员、折扣方案、发票，以及扫码支付通道是否开通（计费项，只有测试代码置 true）。 */
class CheckoutData {
    val members = mutableListOf<Member>()
    val schemes = mutableListOf<DiscountScheme>()
    val invoices = mutableListOf<Invoice>()
    @Volatile var scanPayPaid: Boolean = false

    fun load(seed: JsonObject) {
        seed.list("members").forEach { m ->
            members += Member(m.str("id"), m.str("name"), m.str("phone"), m.str("level_name"), m.long("balance_cents")).apply {
                m.list("invoice_profiles").forEach {
                    profiles += InvoiceProfile(
                        it.str("id"), it.str("title_type"), it.str("title"), it.str("tax_no"), it.str("email"), it.str("phone"), it.bool("is_default"),
                    )
                }
            }
        }
        seed.list("discount_schemes").forEach {
            schemes += DiscountScheme(it.str("id"), it.str("name"), it.int("rate_bp"), it.bool("staff_enabled"), it.bool("is_active"))
        }
    }
}

class CheckoutRoutes(private val backend: MerchantBackend) {
    private val state get() = backend.state
    private val data get() = state.checkout

    val routes = listOf(
        Route("POST", "order/{}/checkout") { checkout(order(it.ids[0]), it.body) },
        Route("POST", "order/{}/scan-pay") { scanPay(order(it.ids[0]), it.body) },
        Route("GET", "discount/schemes") { JsonArray(data.schemes.map(::schemeJson)) },
        Route("POST", "order/{}/discount") { applyDiscount(order(it.ids[0]), it.body.str("scheme_id")) },
        Route("DELETE", "order/{}/discount") { call ->
            val order = editable(order(call.ids[0]))
            order.discountSchemeId = ""
            orderDetailJson(state, order)
        },
        Route("GET", "order/member-lookup") { memberLookup(it.query["phone_suffix"].orEmpty()) },
        Route("POST", "order/{}/member") { attachMember(order(it.ids[0]), it.body.str("member_id")) },
        Route("DELETE", "order/{}/member") { call ->
            editable(order(call.ids[0])).memberId = ""
            buildJsonObject { put("customer_user_id", null as String?) }
        },
        Route("GET", "order/{}/member-account") { memberAccount(order(it.ids[0])) },
        Route("GET", "member/members/{}/invoice-profiles") { call -> JsonArray(member(call.ids[0]).profiles.map(::profileJson)) },
        Route("POST", "invoices") { createInvoice(it.body) },
        Route("GET", "invoices") { listInvoices(it.query) },
        Route("GET", "invoices/{}") { invoiceJson(invoice(it.ids[0])) },
        Route("POST", "invoices/{}/issue") { issueInvoice(invoice(it.ids[0]), it.account) },
        Route("POST", "invoices/{}/void") { call ->
            val invoice = invoice(call.ids[0])
            invoice.status = "void"
            invoice.updatedAt = state.now()
            buildJsonObject { put("ok", true) }
        },
        Route("POST", "invoices/{}/print") { printInvoice(invoice(it.ids[0]), it.body.str("terminal_id")) },
    )

    private fun order(id: String) = state.orders.firstOrNull { it.id == id } ?: throw ApiFail(40400, "订单不存在")

    private fun member(id: String) = data.members.firstOrNull { it.id == id } ?: throw ApiFail(40400, "会员不存在")

    private fun invoice(id: String) = data.invoices.firstOrNull { it.id == id } ?: throw ApiFail(40400, "发票不存在")

    /** 优惠 / 会员只能在未付款、进行中的订单上改。 */
    private fun editable(order: Order): Order {
        if (order.paidAt != null || !order.isOpen) throw ApiFail(40900, "订单已付款或已关闭，不能修改")
        return order
    }

    // ---- pay ----

    private fun checkout(order: Order, body: JsonObject): JsonElement {
        if (order.paidAt != null) return paidReply(order, print = null, queueTicket = null, alreadyPaid = true)
        val rounded = payment(order, body)
        val balanceUsed = if (body.bool("use_balance")) data.payFromBalance(order.memberId, rounded, "订单未挂会员，不能用余额支付") else 0L
        close(order, rounded, if (balanceUsed == rounded) "balance" else "cash")
        order.balancePaidCents = balanceUsed
        val (print, queueTicket) = prints(order, body)
        return paidReply(order, print, queueTicket, alreadyPaid = false)
    }

    private fun scanPay(order: Order, body: JsonObject): JsonElement {
        if (order.paidAt == null) {
            if (body.str("auth_code").isBlank()) throw ApiFail(40000, "付款码不能为空")
            // 支付通道是计费服务：未开通时不收款，订单不动。
            if (!data.scanPayPaid) throw ApiFail(40000, "扫码支付未开通（支付通道未签约），请改用现金或会员支付")
            val rounded = payment(order, body)
            close(order, rounded, "wechat")
            order.wechatPaidCents = rounded
        }
        val (print, queueTicket) = prints(order, body)
        return buildJsonObject {
            put("pay_status", "success")
            put("status", order.status)
            put("paid", true)
            put("wechat_amount_cents", order.wechatPaidCents)
            put("print", print ?: JsonNull)
            put("queue_ticket", queueTicket ?: JsonNull)
        }
    }

    /** 核对应收（expected_total_cents = 抹零前应收）并按抹零方式算出实收。 */
    private fun payment(order: Order, body: JsonObject): Long {
        if (!order.isOpen) throw ApiFail(40900, "订单已关闭")
        receiptPrinter(body.str("terminal_id"))
        val payable = state.payableCents(order)
        if (body.long("expected_total_cents") != payable) throw ApiFail(40900, "应收金额已变化（现应收 ¥${yuan(payable)}），请刷新后重试")
        val rounded = when (body.str("round_mode")) {
            "yuan" -> payable / 100 * 100
            "ten" -> payable / 1000 * 1000
            else -> payable
        }
        if (rounded <= 0L) throw ApiFail(40000, "实收金额必须大于 0")
        order.roundOffCents = payable - rounded
        return rounded
    }

    private fun close(order: Order, paidCents: Long, payType: String) {
        order.status = "closed"
        order.payType = payType
        order.paidCents = paidCents
        order.paidAt = state.now()
    }

    private fun prints(order: Order, body: JsonObject): Pair<JsonObject?, JsonObject?> {
        val printer = receiptPrinter(body.str("terminal_id"))
        val receipt = if (body.bool("print_receipt")) print(printer, "receipt", "结账票\n订单 ${order.orderNo}\n实收 ¥${yuan(order.paidCents)}") else null
        val ticket = if (body.bool("print_queue_ticket") && order.queueNumber.isNotEmpty()) {
            print(printer, "queue_ticket", "号票 ${order.queueNumber}\n订单 ${order.orderNo}")
        } else null
        return receipt to ticket
    }

    private fun paidReply(order: Order, print: JsonObject?, queueTicket: JsonObject?, alreadyPaid: Boolean) = buildJsonObject {
        put("paid", true)
        put("closed", !order.isOpen)
        put("print", print ?: JsonNull)
        put("queue_ticket", queueTicket ?: JsonNull)
        put("balance_used_cents", order.balancePaidCents)
        put("already_paid", alreadyPaid)
    }

    // ---- discount / member ----

    private fun applyDiscount(order: Order, schemeId: String): JsonElement {
        editable(order)
        val scheme = data.schemes.firstOrNull { it.id == schemeId && it.isActive } ?: throw ApiFail(40000, "折扣方案不存在或已停用")
        order.discountSchemeId = scheme.id
        return orderDetailJson(state, order)
    }

    private fun memberLookup(suffix: String): JsonElement {
        if (!suffix.matches(Regex("\\d{4}"))) throw ApiFail(40000, "请输入手机号后四位")
        return buildJsonObject {
            put("list", JsonArray(data.members.filter { it.phone.endsWith(suffix) }.map { m ->
                buildJsonObject {
                    put("member_id", m.id)
                    put("name", m.name)
                    put("phone_masked", m.phoneMasked)
                    put("level_name", m.levelName)
                    put("available_cents", m.balanceCents)
                }
            }))
        }
    }

    private fun attachMember(order: Order, memberId: String): JsonElement {
        editable(order)
        order.memberId = member(memberId).id
        return buildJsonObject { put("customer_user_id", "cu-$memberId") }
    }

    private fun memberAccount(order: Order): JsonElement {
        val member = data.members.firstOrNull { it.id == order.memberId } ?: throw ApiFail(40000, "订单未挂会员")
        return buildJsonObject {
            put("principal_cents", member.balanceCents)
            put("bonus_cents", 0)
            put("frozen_cents", 0)
            put("available_cents", member.balanceCents)
        }
    }

    // ---- invoices ----

    private fun createInvoice(body: JsonObject): JsonElement {
        val order = order(body.str("order_id"))
        val groupId = body.str("group_id")
        // 联台发票：上限是整组的开票基数（GroupRoutes：实收，未结账时为应收），按组累计；否则按订单实收。
        val groupPaid = groupId.takeIf { it.isNotBlank() }?.let { groupInvoiceBaseCents(state, it) }
        if (groupPaid == null && order.paidAt == null) throw ApiFail(40000, "订单未付款，不能开票")
        val title = body.str("title").trim().ifEmpty { throw ApiFail(40000, "请填写发票抬头") }
        val titleType = body.str("title_type").ifEmpty { "personal" }
        val taxNo = body.str("tax_no").trim()
        if (titleType == "company" && taxNo.length !in 15..20) throw ApiFail(40000, "公司税号必须为 15-20 位")
        val amount = body.long("amount_cents")
        val invoiced = data.invoices.filter { (if (groupPaid != null) it.groupId == groupId else it.orderId == order.id) && it.status != "void" }
            .sumOf { it.amountCents }
        val limit = groupPaid ?: order.paidCents
        if (amount <= 0L || invoiced + amount > limit) throw ApiFail(40000, "开票金额超过可开票金额 ¥${yuan(limit - invoiced)}")
        val invoice = Invoice(
            state.nextId("inv-"), order.id, groupId, body.str("invoice_profile_id"), titleType, title, taxNo,
            body.str("email").trim(), body.str("phone").trim(), body.str("remark").trim(), amount, state.now(),
        )
        data.invoices += invoice
        return invoiceJson(invoice)
    }

    private fun listInvoices(query: Map<String, String>): JsonElement {
        val matched = data.invoices.filter { inv ->
            query["order_id"].let { it.isNullOrEmpty() || inv.orderId == it } &&
                query["group_id"].let { it.isNullOrEmpty() || inv.groupId == it } &&
                query["status"].let { it.isNullOrEmpty() || inv.status == it }
        }.sortedByDescending { it.createdAt }
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["page_size"]?.toIntOrNull() ?: 20
        return buildJsonObject {
            put("list", JsonArray(matched.drop((page - 1) * size).take(size).map(::invoiceJson)))
            put("total", matched.size)
            put("page", page)
            put("page_size", size)
        }
    }

    private fun issueInvoice(invoice: Invoice, account: Account): JsonElement {
        if (invoice.status == "void") throw ApiFail(40900, "发票已作废，不能开具")
        if (invoice.status == "pending") {
            invoice.status = "issued"
            invoice.issuedAt = state.now()
            invoice.issuedBy = account.nickname
            invoice.updatedAt = state.now()
        }
        return invoiceJson(invoice)
    }

    private fun printInvoice(invoice: Invoice, terminalId: String): JsonElement {
        if (invoice.status != "issued") throw ApiFail(40000, "发票未开具，不能打印")
        val lines = listOfNotNull("发票信息单（非税控）", invoice.title, invoice.taxNo.ifEmpty { null }, "金额 ¥${yuan(invoice.amountCents)}")
        return print(receiptPrinter(terminalId), "invoice", lines.joinToString("\n"))
    }

    // ---- printers ----

    /** 收银端绑定的小票机；没绑定 / 没有收银端时用门店的小票机。不认识的收银端答「收银端不存在」。 */
    private fun receiptPrinter(terminalId: String): Printer {
        val terminal = if (terminalId.isEmpty()) null else state.terminals.firstOrNull { it.id == terminalId } ?: throw ApiFail(40000, "收银端不存在")
        return state.printers.firstOrNull { it.id == terminal?.receiptPrinterId } ?: state.printers.first { it.isReceiptPrinter }
    }

    private fun print(printer: Printer, kind: String, content: String): JsonObject {
        printer.printCount++
        state.printJobs += PrintJob(printer.id, kind, content, state.now())
        return buildJsonObject {
            put("requested", true)
            put("ok", true)
            put("printer_name", printer.name)
            put("error", "")
        }
    }

    // ---- JSON ----

    private fun schemeJson(s: DiscountScheme) = buildJsonObject {
        put("id", s.id)
        put("tenant_id", state.shop.tenantId)
        put("name", s.name)
        put("rate_bp", s.rateBp)
        put("staff_enabled", s.staffEnabled)
        put("is_active", s.isActive)
    }

    private fun invoiceJson(i: Invoice) = buildJsonObject {
        put("id", i.id)
        put("order_id", i.orderId)
        put("group_id", i.groupId.ifEmpty { null })
        put("invoice_profile_id", i.profileId.ifEmpty { null })
        put("title_type", i.titleType)
        put("title", i.title)
        put("tax_no", i.taxNo)
        put("email", i.email)
        put("phone", i.phone)
        put("amount_cents", i.amountCents)
        put("status", i.status)
        put("remark", i.remark)
        put("issued_at", i.issuedAt?.let(::iso))
        put("issued_by", i.issuedBy.ifEmpty { null })
        put("created_at", iso(i.createdAt))
        put("updated_at", iso(i.updatedAt))
    }
}

/** A member's invoice profile as the app reads it (the group routes list them too). */
internal fun profileJson(p: InvoiceProfile) = buildJsonObject {
    put("id", p.id)
    put("title_type", p.titleType)
    put("title", p.title)
    put("tax_no", p.taxNo)
    put("email", p.email)
    put("phone", p.phone)
    put("is_default", p.isDefault)
}

private fun iso(time: OffsetDateTime): String = time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/** 会员余额支付：从 [memberId] 的余额扣 min(余额, [dueCents])，返回扣掉的分；没有该会员时以 [missing] 拒绝。 */
internal fun CheckoutData.payFromBalance(memberId: String, dueCents: Long, missing: String): Long {
    val member = members.firstOrNull { it.id == memberId } ?: throw ApiFail(40000, missing)
    return minOf(member.balanceCents, dueCents).also { member.balanceCents -= it }
}

internal fun yuan(cents: Long): String = "%d.%02d".format(cents / 100, cents % 100)

private fun BackendState.schemeOf(order: Order) = checkout.schemes.firstOrNull { it.id == order.discountSchemeId }

/** 整单折扣让利（分）：按方案折率付款，四舍五入到分。 */
internal fun BackendState.discountCents(order: Order): Long =
    schemeOf(order)?.let { order.totalCents - (order.totalCents * it.rateBp + 500) / 1000 } ?: 0L

/** 应收（分）= 菜品合计 − 整单折扣。 */
internal fun BackendState.payableCents(order: Order): Long = order.totalCents - discountCents(order)

/** 订单详情（OrderDetailDto）里的结账字段：应收、折扣、会员、抹零与各渠道实付。 */
internal fun JsonObjectBuilder.putCheckoutFields(state: BackendState, order: Order) {
    val scheme = state.schemeOf(order)
    val member = state.checkout.members.firstOrNull { it.id == order.memberId }
    put("payable_amount", state.payableCents(order) / 100.0)
    put("discount_scheme_id", scheme?.id)
    put("discount_name", scheme?.name.orEmpty())
    put("discount_rate_bp", scheme?.rateBp ?: 0)
    put("discount_amount", state.discountCents(order) / 100.0)
    put("round_off_amount", order.roundOffCents / 100.0)
    put("wechat_paid_cents", order.wechatPaidCents)
    put("balance_paid_cents", order.balancePaidCents)
    put("member_id", member?.id)
    put("member_name", member?.name.orEmpty())
}
