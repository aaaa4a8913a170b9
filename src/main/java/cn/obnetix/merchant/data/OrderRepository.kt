/*
 * Wraps MerchantRepository for dine-in orders, queue orders, guest-count updates and order detail.
 * placeOrder and addItems build the same PlaceOrderBody and call the same endpoint. Defaults send
 * 0 guests and an empty billingScope. centsToYuan shifts the decimal point two places through
 * BigDecimal, so 1234 becomes 12.34.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import java.math.BigDecimal

/**
 * 订单 / 计费相关 API 封装。UI 只经此取数、调接口。
 */
class OrderRepository(private val merchant: MerchantRepository) {

    /** 堂食下单：新订单 */
    suspend fun placeOrder(tableId: String, items: List<OrderItemInputDto>, guestCount: Int = 0, billingScope: String = "") =
        merchant.placeOrder(PlaceOrderBody(tableId, guestCount, billingScope, items))

    /**
     * Changes only the guest count of an existing order, unlike addItems, which submits new items
     * through placeOrder.
     */
    suspend fun updateOrderGuestCount(orderId: String, guestCount: Int) =
        merchant.updateOrderGuestCount(orderId, guestCount)

    /** 追加菜品：对同一桌子再次下单（行为同下单） */
    suspend fun addItems(tableId: String, items: List<OrderItemInputDto>, guestCount: Int = 0, billingScope: String = "") =
        merchant.placeOrder(PlaceOrderBody(tableId, guestCount, billingScope, items))

    /** 创建排队单 */
    suspend fun placeQueueOrder(items: List<OrderItemInputDto>, guestCount: Int = 0) =
        merchant.createQueueOrder(QueueOrderBody(guestCount, items))

    /** 拉订单详情 */
    suspend fun detail(orderId: String) = merchant.orderDetail(orderId)
}

/** 分 → 元 */
fun centsToYuan(cents: Long): Double = BigDecimal.valueOf(cents).movePointLeft(2).toDouble()
