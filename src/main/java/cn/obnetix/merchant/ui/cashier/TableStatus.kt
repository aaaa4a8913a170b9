/*
 * Derives a table's displayed status from the server table code and an optional order summary,
 * with the current time passed in so the result depends only on the arguments.
 */
package cn.obnetix.merchant.ui.cashier

/**
 * 餐桌状态。`resolve()` 从服务端桌态 + 订单摘要解析出
 * 空闲/就餐中/待结账/超时（纯函数）；order=null 时就餐桌落"就餐中"分支。
 */
enum class TableStatus(val label: String) {
    Idle("空闲"),
    InUse("就餐中"),
    PendingCheckout("待结账"),
    Overtime("超时");

    companion object {
        /** 超时阈值：用餐时长超过 2 小时判超时。 */
        const val OVERTIME_THRESHOLD_MINUTES: Long = 120

        /**
         * 120 minutes × 60,000 gives 7,200,000 ms, the same unit as openedAtMillis and nowMillis.
         */
        private const val OVERTIME_THRESHOLD_MS = OVERTIME_THRESHOLD_MINUTES * 60_000

        /** 订单"结算中"状态码。 */
        private const val ORDER_SETTLING = "settling"

        /** 服务端"就餐中"桌态码。 */
        private const val SERVER_DINING = "dining"

        /**
         * 按优先级解析实时状态（纯函数）：
         * 1) 服务端非就餐 ⇒ 空闲。
         * 2) 无订单 ⇒ 就餐中。
         * 3) 订单 settling 或请求结账 ⇒ 待结账。
         * 4) 用餐时长 > 阈值 ⇒ 超时。
         * 5) 其余就餐中。
         */
        fun resolve(
            serverStatus: String,
            order: TableOrderSummary?,
            nowMillis: Long,
        ): TableStatus {
            if (serverStatus != SERVER_DINING) return Idle
            if (order == null) return InUse
            // Checked before the duration test, so a settling order open for three hours still
            // shows PendingCheckout, not Overtime.
            if (order.status == ORDER_SETTLING || order.checkoutRequested) return PendingCheckout
            val openedAt = order.openedAtMillis
            // Strictly greater: exactly 7,200,000 ms elapsed stays InUse, and a null open time
            // never becomes Overtime.
            if (openedAt != null && nowMillis - openedAt > OVERTIME_THRESHOLD_MS) return Overtime
            return InUse
        }
    }
}
