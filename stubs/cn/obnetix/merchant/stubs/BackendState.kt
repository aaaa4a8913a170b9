/*
 * Stands in for the merchant backend's database: the shop, the accounts, areas and tables, the
 * orders with their dishes, printers and print jobs, cashier terminals, shifts and the two licences
 * (subscription seat, banquet edition), loaded from stubs/seed.json. MerchantBackend answers every
 * call from this state. The licences start unpaid (seed expiry in the past, no banquet edition);
 * only test code changes them, by writing subscriptionExpiry / banquetExpiry.
 */
package cn.obnetix.merchant.stubs

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

class Shop(
    val tenantId: String,
    var shopName: String,
    var contactPhone: String,
    var address: String,
    var openTime: String,
    var closeTime: String,
    var businessDayCutoff: String,
    /** false = 门店已打烊：业务接口答 40302。 */
    @Volatile var isOpen: Boolean,
    var teaFeeEnabled: Boolean,
    var teaFeeCents: Int,
)

class Account(
    val userId: String,
    val username: String,
    var password: String,
    var nickname: String,
    val role: String,
    var avatarUrl: String,
)

/** 桌台；[parentId] 非空为临时桌（拼桌）。 */
class Table(
    val id: String,
    val number: String,
    val capacity: Int,
    val area: String,
    val parentId: String = "",
    var locked: Boolean = false,
) {
    val isTemporary: Boolean get() = parentId.isNotEmpty()
}

/** 菜品；[stock] 非 null = 限量（剩余份数），[soldOut] = 手动估清。口味组见 OrderRoutes.kt。 */
class Dish(
    val id: String,
    val name: String,
    val unit: String,
    val priceCents: Long,
    val categoryId: String = "",
    val flavors: List<FlavorGroup> = emptyList(),
    var stock: Int? = null,
    var soldOut: Boolean = false,
)

class OrderItem(
    val id: String,
    val menuItemId: String?,
    val name: String,
    val unit: String,
    var quantity: Int,
    val unitPriceCents: Long,
    val flavorText: String,
    val batchNo: Int,
    val remark: String = "",
) {
    /** 已退数量；[quantity] 是退后剩下的（退菜时两者一减一加）。 */
    var returnedQuantity: Int = 0
}

/** 订单：dining → settling → closed（已付）；cancelled = 撤台。 */
class Order(
    val id: String,
    val orderNo: String,
    var tableId: String,
    var guestCount: Int,
    val openedAt: OffsetDateTime,
) {
    var status: String = "dining"
    var payType: String = ""
    var paidCents: Long = 0
    var paidAt: OffsetDateTime? = null
    val items = mutableListOf<OrderItem>()
    /** 快餐取号单：orderType "queue"，取餐号与出餐进度（queued → cooking → ready → picked_up）。 */
    var orderType: String = ""
    var queueNumber: String = ""
    var queueProgress: String = ""
    /** 退菜批次与退款（OrdersRoutes.kt 的类）。 */
    val returns = mutableListOf<ReturnBatch>()
    val refunds = mutableListOf<Refund>()
    /** 结账（CheckoutRoutes.kt）：整单折扣方案、挂账会员，余额 / 微信实付与抹零（分）。 */
    var discountSchemeId: String = ""
    var memberId: String = ""
    var balancePaidCents: Long = 0
    var wechatPaidCents: Long = 0
    var roundOffCents: Long = 0

    val isOpen: Boolean get() = status == "dining" || status == "settling"
    val totalCents: Long get() = items.sumOf { it.quantity * it.unitPriceCents }
}

class Printer(val id: String, val name: String, val deviceId: String, val isReceiptPrinter: Boolean) {
    var printCount: Int = 0
}

/** 打印机收到的一张票（打印机是外部设备，这里只记下来）。 */
class PrintJob(val printerId: String, val kind: String, val content: String, val at: OffsetDateTime)

class Terminal(val id: String, val deviceKey: String, var name: String, var receiptPrinterId: String)

class Shift(val id: String, val userId: String, val startedAt: OffsetDateTime) {
    var endedAt: OffsetDateTime? = null
    var closedReason: String = ""
}

class BackendState(
    val shop: Shop,
    val accounts: List<Account>,
    val tables: MutableList<Table>,
    val dishes: List<Dish>,
    val orders: MutableList<Order>,
    val printers: List<Printer>,
    val shifts: MutableList<Shift>,
    val subscriptionId: String,
    val subscriptionPlan: String,
    val subscriptionStart: LocalDate,
    /** 订阅（席位）到期日；早于今天 = 已到期，业务接口答 40301。 */
    @Volatile var subscriptionExpiry: LocalDate,
    /** 宴席版到期日；null = 未开通。 */
    @Volatile var banquetExpiry: LocalDate?,
) {
    val terminals = mutableListOf<Terminal>()
    val printJobs = mutableListOf<PrintJob>()
    /** 宴会厅与宴会（BanquetRoutes.kt 的类，从种子的 banquet_halls 读入）。 */
    val banquet = BanquetData()
    val reservations = ReservationData()
    /** 联台组（GroupRoutes.kt 的类）。 */
    val tableGroups = mutableListOf<TableGroup>()
    /** 菜单分类与套餐（OrderRoutes.kt 的类，从种子读入）。 */
    val categories = mutableListOf<MenuCategory>()
    val mealDeals = mutableListOf<MealDeal>()
    val customMealDeals = mutableListOf<CustomMealDeal>()
    /** 会员、折扣方案、发票与扫码支付通道（CheckoutRoutes.kt 的类，从种子的 members / discount_schemes 读入）。 */
    val checkout = CheckoutData()
    private var sequence = 1000

    fun nextId(prefix: String): String = "$prefix${++sequence}"

    fun now(): OffsetDateTime = OffsetDateTime.now(ZONE)

    fun today(): LocalDate = LocalDate.now(ZONE)

    fun openOrderOf(tableId: String): Order? = orders.firstOrNull { it.tableId == tableId && it.isOpen }

    /** 当前营业日的起点（营业日截止时间，未设置按 04:00）。 */
    fun businessDayStart(): OffsetDateTime {
        val now = now()
        val cutoff = LocalTime.parse(shop.businessDayCutoff.ifBlank { "04:00" })
        val start = now.toLocalDate().atTime(cutoff).atZone(ZONE).toOffsetDateTime()
        return if (now.isBefore(start)) start.minusDays(1) else start
    }

    companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

        /** 读种子文件；时间以「几分钟前」给出，按现在换算。 */
        fun load(file: File): BackendState {
            val seed = Json.parseToJsonElement(file.readText()).jsonObject
            val now = OffsetDateTime.now(ZONE)
            val shop = seed.obj("shop").let {
                Shop(
                    tenantId = it.str("tenant_id"),
                    shopName = it.str("shop_name"),
                    contactPhone = it.str("contact_phone"),
                    address = it.str("address"),
                    openTime = it.str("open_time"),
                    closeTime = it.str("close_time"),
                    businessDayCutoff = it.str("business_day_cutoff"),
                    isOpen = it.bool("is_open"),
                    teaFeeEnabled = it.bool("tea_fee_enabled"),
                    teaFeeCents = it.int("tea_fee_cents"),
                )
            }
            val accounts = seed.list("accounts").map {
                Account(it.str("user_id"), it.str("username"), it.str("password"), it.str("nickname"), it.str("role"), it.str("avatar_url"))
            }
            val tables = seed.list("areas").flatMap { area ->
                area.list("tables").map {
                    Table(it.str("id"), it.str("table_number"), it.int("capacity"), area.str("name"), locked = it.bool("locked"))
                }
            }
            val dishes = seed.list("dishes").map {
                Dish(
                    it.str("id"), it.str("name"), it.str("unit"), it.long("price_cents"), it.str("category_id"),
                    it.list("flavors").map(::flavorGroupOf), (it["stock"] as? JsonPrimitive)?.intOrNull, it.bool("sold_out"),
                )
            }
            val state = BackendState(
                shop = shop,
                accounts = accounts,
                tables = tables.toMutableList(),
                dishes = dishes,
                orders = mutableListOf(),
                printers = seed.list("printers").map {
                    Printer(it.str("id"), it.str("name"), it.str("device_id"), it.bool("is_receipt_printer"))
                },
                shifts = seed.list("shifts").map {
                    Shift(it.str("id"), it.str("user_id"), now.minusMinutes(it.long("started_minutes_ago")))
                }.toMutableList(),
                subscriptionId = seed.obj("subscription").str("id"),
                subscriptionPlan = seed.obj("subscription").str("plan_type"),
                subscriptionStart = LocalDate.parse(seed.obj("subscription").str("start_date")),
                subscriptionExpiry = LocalDate.parse(seed.obj("subscription").str("expiry_date")),
                banquetExpiry = seed.obj("banquet").str("end_at").takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
            )
            loadMenu(seed, state)
            state.banquet.load(seed)
            state.reservations.load(seed, state)
            state.checkout.load(seed)
            seed.list("orders").forEach {
                val order = Order(it.str("id"), it.str("order_no"), it.str("table_id"), it.int("guest_count"), now.minusMinutes(it.long("opened_minutes_ago")))
                it.list("items").forEach { line ->
                    val dish = dishes.first { d -> d.id == line.str("menu_item_id") }
                    order.items += OrderItem(
                        id = state.nextId("i-"),
                        menuItemId = dish.id,
                        name = dish.name,
                        unit = dish.unit,
                        quantity = line.int("quantity"),
                        unitPriceCents = line.long("unit_price_cents").takeIf { p -> p > 0 } ?: dish.priceCents,
                        flavorText = line.str("flavor"),
                        batchNo = line.int("batch_no"),
                    )
                }
                if (it.containsKey("paid_minutes_ago")) {
                    order.status = "closed"
                    order.payType = it.str("pay_type")
                    order.paidCents = order.totalCents
                    order.paidAt = now.minusMinutes(it.long("paid_minutes_ago"))
                }
                if (it.containsKey("status")) order.status = it.str("status")
                order.orderType = it.str("order_type")
                order.queueNumber = it.str("queue_number")
                order.queueProgress = it.str("queue_progress")
                state.orders += order
            }
            return state
        }
    }
}

// ---- JSON reading (seed and request bodies): a missing key reads as "" / 0 / false ----

internal fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

internal fun JsonObject.list(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

internal fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

internal fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

internal fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
