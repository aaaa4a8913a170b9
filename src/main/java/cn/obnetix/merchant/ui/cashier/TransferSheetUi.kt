/*
 * Holds table transfer sheet state and derives the offered actions and move selection totals from
 * the loaded dishes.
 */
package cn.obnetix.merchant.ui.cashier

data class TransferSheetUi(
    val sourceTableId: String,
    val sourceTableNumber: String,
    val sourceOpen: Boolean,
    val canCreateTemp: Boolean = false,
    val isLocked: Boolean = false,
    /** 锁台请求进行中。 */
    val lockSyncing: Boolean = false,
    val canLock: Boolean = true,
    val dishes: List<TableDishUi> = emptyList(),
    val dishesLoading: Boolean = false,
    val dishesError: String? = null,
    val step: TransferStep = TransferStep.Actions,
    val moveQuantities: Map<String, Int> = emptyMap(),
    val targetTableId: String? = null,
    val submitting: Boolean = false,
    val error: String? = null,
) {
    /**
     * Dishes count as ready only once loading has ended without an error.
     */
    val dishesReady: Boolean get() = !dishesLoading && dishesError == null
    val canMove: Boolean get() = dishesReady && dishes.isNotEmpty()
    val canMerge: Boolean get() = dishesReady && dishes.isNotEmpty()
    /**
     * Cancel needs an open table with no dishes left on it.
     */
    val canCancel: Boolean get() = dishesReady && sourceOpen && dishes.isEmpty()

    /**
     * Missing or negative entries read as zero.
     */
    fun moveQuantityOf(orderItemId: String): Int = (moveQuantities[orderItemId] ?: 0).coerceAtLeast(0)

    fun maxMoveQuantityOf(orderItemId: String): Int = dishes.firstOrNull { it.id == orderItemId }?.quantity ?: 0

    val selectedLineCount: Int
        get() = dishes.count { moveQuantityOf(it.id) > 0 }

    /**
     * Sums over dishes, so ids absent from dishes are ignored; {a:2, b:0} gives 2 here and 1
     * selected line.
     */
    val selectedQuantity: Int
        get() = dishes.sumOf { moveQuantityOf(it.id) }
}
