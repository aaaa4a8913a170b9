/*
 * Defines the navigation route strings: plain screen routes, patterns with {placeholders}, the
 * argument keys used to read those placeholders back, and builder functions that fill a pattern
 * with concrete ids. Each builder has to produce the same shape as its pattern, so changing one
 * without the other leaves built routes that no longer fit their registered pattern. Screens
 * without parameters are navigated to by the constant itself.
 */
package cn.obnetix.merchant.ui.nav

object Routes {
    const val Orders = "orders"
    const val Tables = "tables"
    const val Shift = "shift"
    const val Profile = "profile"
    const val Login = "login"
    const val SeatExpired = "seat_expired"
    /**
     * This is the only pattern with a query argument. The order() builder always writes groupWide
     * explicitly.
     */
    const val Order = "order/{tableId}?groupWide={groupWide}"

    const val GroupBill = "group_bill/{groupId}"

    const val OrderDetail = "order_detail/{orderId}"
    const val Refund = "refund/{orderId}"
    const val QueueBoard = "queue_board"
    const val Banquet = "banquet"
    const val BanquetHallEvent = "banquet-hall/event/{eventId}"
    const val Reservation = "reservation"
    const val ReservationCreate = "reservation_create"
    const val ReservationDetail = "reservation_detail/{reservationId}"
    const val ReservationInvite = "reservation_invite/{reservationId}"
    const val Settings = "settings"
    const val ShopInfo = "shop_info"
    const val Subscription = "subscription"
    const val FastFood = "fastfood"
    const val Closed = "closed"
    const val GroupHistory = "group_history"
    const val Tutorial = "tutorial"

    /** 宴会大厅入口；详情页 [BanquetHallEvent] 从这里跳。 */
    const val BanquetHall = "banquet-hall"

    /** 宴会订单详情页。 */
    const val BanquetOrderDetail = "banquet-order/{eventId}"

    /** 宴会历史订单列表页。 */
    const val BanquetOrderHistory = "banquet-hall/history/{eventId}"

    /**
     * Argument keys must equal the placeholder names in the patterns above, or the value cannot be
     * read back from the route.
     */
    const val GROUP_ID_ARG = "groupId"

    const val TABLE_ID_ARG = "tableId"
    const val ORDER_ID_ARG = "orderId"
    const val ORDER_GROUP_WIDE_ARG = "groupWide"
    /** 预定（Reservation 模块）入参。 */
    const val RESERVATION_ID_ARG = "reservationId"

    /**
     * For example, order("T5") gives "order/T5?groupWide=false" and order("T5", true) gives
     * "order/T5?groupWide=true".
     */
    fun order(tableId: String, groupWide: Boolean = false): String =
        "order/$tableId?groupWide=$groupWide"
    fun groupBill(groupId: String) = "group_bill/$groupId"
    fun orderDetail(orderId: String) = "order_detail/$orderId"
    fun reservationDetail(id: String) = "reservation_detail/$id"
    fun reservationInvite(id: String) = "reservation_invite/$id"
    fun banquetHallEvent(eventId: String) = "banquet-hall/event/$eventId"

    /** 宴会订单详情导航 route 构造（与 [BanquetOrderDetail] 配套）。 */
    fun banquetOrderDetail(eventId: String) = "banquet-order/$eventId"

    /** 宴会历史订单页导航 route 构造（与 [BanquetOrderHistory] 配套）。 */
    fun banquetOrderHistory(eventId: String) = "banquet-hall/history/$eventId"
    fun refund(orderId: String) = "refund/$orderId"
}
