/*
 * Wraps MerchantRepository calls for reading a table's dishes, moving or merging them to another
 * table, and cancelling a table. movableSheetDishes picks the dishes the transfer sheet lists.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class TableTransferRepository(private val merchant: MerchantRepository) {
    suspend fun dishes(tableId: String): ApiResult<List<TableDishDto>> = merchant.tableDishes(tableId)
    suspend fun moveDishes(tableId: String, targetTableId: String, items: List<MoveDishItemBody>): ApiResult<TransferResultDto> =
        merchant.moveTableDishes(tableId, targetTableId, items)
    suspend fun merge(tableId: String, targetTableId: String): ApiResult<TransferResultDto> = merchant.mergeTable(tableId, targetTableId)
    /**
     * Any payload on success is dropped and becomes Ok(Unit), and each error case is returned as
     * it came.
     */
    suspend fun cancel(tableId: String): ApiResult<Unit> = when (val r = merchant.cancelTable(tableId)) {
        is ApiResult.Ok -> ApiResult.Ok(Unit)
        is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> r
    }
}

/** 转菜弹层列出的菜品：只留数量大于 0 的行（套餐子项照常列出，提交时不发送）。 */
fun movableSheetDishes(dishes: List<TableDishDto>): List<TableDishDto> = dishes.filter { it.quantity > 0 }
