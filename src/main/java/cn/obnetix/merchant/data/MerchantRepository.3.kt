/*
 * Wraps the table-group endpoints of the merchant API as suspend functions, each running one
 * `currentApi()` call inside `requestInSession`. The two list methods unwrap the response's
 * `groups` list on success and pass the other `ApiResult` cases through unchanged. The remaining
 * methods return `requestInSession`'s result as is.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {

    // ---- 餐台 ----
    suspend fun listTableGroups(): ApiResult<List<TableGroupDto>> =
        when (val result = requestInSession { currentApi().listTableGroups() }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.groups)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * `date` is forwarded to the API exactly as given, with no parsing or formatting here.
     */
    suspend fun listTableGroupHistory(date: String): ApiResult<List<GroupHistoryDto>> =
        when (val result = requestInSession { currentApi().listTableGroupHistory(date) }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.groups)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * `name` defaults to an empty string, which is sent in the body like any other value.
     */
    suspend fun createTableGroup(tableIds: List<String>, name: String = "") = requestInSession {
        currentApi().createTableGroup(CreateTableGroupBody(tableIds = tableIds, name = name))
    }

    suspend fun getTableGroup(id: String) = requestInSession {
        currentApi().getTableGroup(id)
    }

    /**
     * `headcount` goes into the body's `mealAmounts` field and is 0 when omitted.
     */
    suspend fun addTableToGroup(groupId: String, tableId: String, headcount: Int = 0) = requestInSession {
        currentApi().addTableToGroup(groupId, AddTableToGroupBody(tableId = tableId, mealAmounts = headcount))
    }

    suspend fun removeTableFromGroup(groupId: String, tableId: String) = requestInSession {
        currentApi().removeTableFromGroup(groupId, tableId)
    }

    suspend fun splitTableGroup(groupId: String, body: SplitTableBody) = requestInSession {
        currentApi().splitTableGroup(groupId, body)
    }

    suspend fun changePrimaryTable(groupId: String, body: ChangePrimaryBody) = requestInSession {
        currentApi().changePrimaryTable(groupId, body)
    }
}
