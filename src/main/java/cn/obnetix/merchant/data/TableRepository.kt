/*
 * Exposes the table list, temporary-table creation under a parent table, and table locking, each a
 * direct MerchantRepository call.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class TableRepository(private val merchant: MerchantRepository) {
    suspend fun list(): ApiResult<List<TableDto>> = merchant.listTables()
    suspend fun createTempTable(parentId: String): ApiResult<TableDto> = merchant.createTempTable(parentId)
    suspend fun setLock(id: String, locked: Boolean) = merchant.lockTable(id, locked)
}
