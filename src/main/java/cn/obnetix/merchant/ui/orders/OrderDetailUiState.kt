package cn.obnetix.merchant.ui.orders

/**
 * Order detail UI state.
 *
 * Beyond rendering the [OrderDetailUi], the state carries transient workflow
 * state: an in-flight [action] while an order action is running, the
 * last [notice] (success) or [actionError] (failure), and the [schemes] list
 * for the discount picker.
 */
data class OrderDetailUiState(
    val orderId: String = "",
    /** The mapped order, or `null` while not loaded. */
    val order: OrderDetailUi? = null,
    val loading: Boolean = true,
    /** Initial-load failure message; distinct from per-action errors. */
    val loadError: String? = null,
    /** The action currently in flight. */
    val action: OrderAction? = null,
    /** Error message of the most recent action attempt... */
    val actionError: String? = null,
    /** ...or its success notice message. */
    val notice: String? = null,
    /** Discount schemes for the discount picker. */
    val schemes: List<DiscountSchemeUi> = emptyList(),
    val schemesLoading: Boolean = false,
    val schemesError: String? = null,
)
