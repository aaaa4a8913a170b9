/*
 * Holds the order list screen's state and derives which rows are shown from the loaded items and
 * the search text.
 */
package cn.obnetix.merchant.ui.orders

/** 订单列表界面状态 */
data class OrderListUiState(
    val tab: OrderTab = OrderTab.All,
    val items: List<OrderRowUi> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val search: String = "",
    val loaded: Boolean = false,
    val notice: String? = null,
) {
    /** 搜索过滤后的可见项（比单号/桌位） */
    val visibleItems: List<OrderRowUi>
        get() {
            // A blank or whitespace-only query shows every item; the query is trimmed, so " a1 "
            // matches table "A12".
            val k = search.trim()
            return if (k.isEmpty()) items else items.filter {
                it.orderNo.contains(k, ignoreCase = true) || it.tableLabel.contains(k, ignoreCase = true)
            }
        }

    /**
     * True only after a finished, error-free load whose filtered result is empty.
     */
    val empty: Boolean get() = loaded && !loading && error == null && visibleItems.isEmpty()
}
