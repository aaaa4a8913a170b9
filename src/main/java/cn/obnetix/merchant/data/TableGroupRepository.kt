/*
 * Gives callers one place for table-group operations, each a suspend call passed straight to
 * MerchantRepository. Every result arrives as that call's ApiResult, with nothing added and no
 * state kept between calls. Where the merchant call takes a request body, this class wraps the
 * given arguments in it.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class TableGroupRepository(private val merchant: MerchantRepository) {
    suspend fun list(): ApiResult<List<TableGroupDto>> = merchant.listTableGroups()
    /**
     * A null date is passed on unchanged to the history call.
     */
    suspend fun history(date: String?): ApiResult<List<GroupHistoryDto>> = merchant.listTableGroupHistory(date)
    /**
     * With no name given, an empty string is sent as the group name.
     */
    suspend fun create(tableIds: List<String>, name: String = ""): ApiResult<TableGroupDto> = merchant.createTableGroup(tableIds, name)
    suspend fun get(id: String): ApiResult<TableGroupDto> = merchant.getTableGroup(id)
    /**
     * With no headcount given, zero is sent.
     */
    suspend fun addTable(groupId: String, tableId: String, headcount: Int = 0): ApiResult<TableGroupDto> =
        merchant.addTableToGroup(groupId, tableId, headcount)
    suspend fun splitTable(groupId: String, body: SplitTableBody): ApiResult<TableGroupDto> = merchant.splitTableGroup(groupId, body)
    /**
     * The primary table id is wrapped in ChangePrimaryBody before it is sent.
     */
    suspend fun changePrimary(groupId: String, primaryTableId: String): ApiResult<TableGroupDto> =
        merchant.changePrimaryTable(groupId, ChangePrimaryBody(primaryTableId))
    suspend fun events(groupId: String): ApiResult<List<GroupEventDto>> = merchant.groupEvents(groupId)
    suspend fun checkout(groupId: String, body: GroupCheckoutBody): ApiResult<GroupCheckoutResultDto> =
        merchant.checkoutTableGroup(groupId, body)
    suspend fun scanCheckout(groupId: String, body: GroupScanCheckoutBody): ApiResult<GroupCheckoutResultDto> =
        merchant.scanCheckoutTableGroup(groupId, body)
    /**
     * The settlement id is wrapped in RetryDepositRefundBody, and the result type is whatever the
     * merchant call returns.
     */
    suspend fun retryDepositRefund(groupId: String, settlementId: String) =
        merchant.retryGroupDepositRefund(groupId, RetryDepositRefundBody(settlementId))
    /**
     * A null memberId is sent as an empty string inside SetTableGroupMemberBody, so the request
     * body always holds a non-null value.
     */
    suspend fun setMember(groupId: String, memberId: String?) =
        merchant.setTableGroupMember(groupId, SetTableGroupMemberBody(memberId ?: ""))
    suspend fun dissolve(id: String) = merchant.dissolveTableGroup(id)
    suspend fun removeTable(groupId: String, tableId: String): ApiResult<TableGroupDto> =
        merchant.removeTableFromGroup(groupId, tableId)
    suspend fun cancel(id: String) = merchant.cancelTableGroup(id)
}
