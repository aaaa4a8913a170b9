/*
 * Wraps MerchantRepository calls for banquet halls, zones, tables, events, dining, invoices and
 * checkout behind one repository. Most methods build a small request body from their arguments and
 * return the merchant call's result unchanged. The two list methods unwrap the halls or events
 * list from an Ok result and pass ApiError, Network and Parse results through as they are. The
 * class keeps no state of its own beyond the injected merchant repository, so it does not enforce
 * any order of calls.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 宴会厅 / 主题活动业务仓库。
 */
class BanquetHallRepository(private val merchant: MerchantRepository) {

    // ---------- Halls ----------
    suspend fun listHalls(): ApiResult<List<BanquetHallDto>> =
        when (val it = merchant.listBanquetHalls()) {
            is ApiResult.Ok -> ApiResult.Ok(it.value.halls)
            is ApiResult.ApiError -> it
            is ApiResult.Network -> it
            is ApiResult.Parse -> it
        }

    /**
     * Wraps the single name in CreateBanquetHallBody, so callers never build the body themselves.
     */
    suspend fun createHall(name: String) = merchant.createBanquetHall(CreateBanquetHallBody(name))

    suspend fun addZone(hallId: String, name: String) =
        merchant.addBanquetZone(hallId, AddBanquetZoneBody(name))

    /**
     * The zone id and the whole table id list travel in one body, so a batch assignment is one
     * merchant call, and an empty list is forwarded unchanged.
     */
    suspend fun assignTables(hallId: String, zoneId: String, tableIds: List<String>) =
        merchant.assignBanquetTables(hallId, AssignBanquetTablesBody(zoneId, tableIds))

    // ---------- Events ----------
    suspend fun listEvents(): ApiResult<List<BanquetEventDto>> =
        when (val it = merchant.listBanquetEvents()) {
            is ApiResult.Ok -> ApiResult.Ok(it.value.events)
            is ApiResult.ApiError -> it
            is ApiResult.Network -> it
            is ApiResult.Parse -> it
        }

    /**
     * Unlike the hall methods, the caller builds the body and it is forwarded as is.
     */
    suspend fun createEvent(body: CreateBanquetEventBody) =
        merchant.createBanquetEvent(body)

    suspend fun startEvent(id: String) = merchant.startBanquetEvent(id)

    suspend fun event(id: String) = merchant.getBanquetEvent(id)

    /**
     * The mode goes into AddBanquetTableBody as a raw string with no check here.
     */
    suspend fun addTable(eventId: String, tableId: String, mode: String) =
        merchant.addBanquetEventTable(eventId, AddBanquetTableBody(tableId, mode))

    /**
     * Takes an eventTableId rather than the tableId that addTable sends, so callers need the id of
     * the table's entry within the event.
     */
    suspend fun cancelTable(eventId: String, eventTableId: String) =
        merchant.cancelBanquetEventTable(eventId, eventTableId)

    suspend fun cancelEvent(eventId: String) = merchant.cancelBanquetEvent(eventId)

    // ---------- Management ----------
    suspend fun renameHall(hallId: String, name: String) =
        merchant.renameBanquetHall(hallId, BanquetNameBody(name))

    suspend fun setHallStatus(hallId: String, status: String) =
        merchant.setBanquetHallStatus(hallId, BanquetStatusBody(status))

    suspend fun deleteHall(hallId: String) = merchant.deleteBanquetHall(hallId)

    suspend fun renameZone(hallId: String, zoneId: String, name: String) =
        merchant.renameBanquetZone(hallId, zoneId, BanquetNameBody(name))

    /**
     * Status is forwarded as a free string in BanquetStatusBody, the same body setHallStatus uses.
     */
    suspend fun setZoneStatus(hallId: String, zoneId: String, status: String) =
        merchant.setBanquetZoneStatus(hallId, zoneId, BanquetStatusBody(status))

    suspend fun deleteZone(hallId: String, zoneId: String) =
        merchant.deleteBanquetZone(hallId, zoneId)

    /**
     * The target zone goes in the body, while the hall and table ids are passed as separate
     * arguments.
     */
    suspend fun moveTable(hallId: String, tableId: String, zoneId: String) =
        merchant.moveBanquetTable(hallId, tableId, BanquetMoveTableBody(zoneId))

    suspend fun removeTable(hallId: String, tableId: String) =
        merchant.removeBanquetTable(hallId, tableId)

    // ---------- Dining ----------
    suspend fun updateHeadcount(eventId: String, eventTableId: String, headcount: Int) =
        merchant.updateBanquetTableHeadcount(eventId, eventTableId, BanquetTableHeadcountBody(headcount))

    /**
     * 加菜，单品快捷入口。
     */
    suspend fun addSharedDish(eventId: String, item: BanquetSharedDishItem, key: String = "") =
        merchant.addBanquetSharedDish(eventId, BanquetSharedDishBody(listOf(item), key))

    /** 批量加菜。 */
    suspend fun addSharedDishes(
        eventId: String,
        items: List<BanquetSharedDishItem>,
        key: String = "",
    ) = merchant.addBanquetSharedDish(eventId, BanquetSharedDishBody(items, key))

    // ---------- History ----------
    suspend fun listHistory() = merchant.listBanquetHistory()
    suspend fun closeEmpty(eventId: String) = merchant.closeEmptyBanquetEvent(eventId)

    // ---------- Advanced ----------
    suspend fun setFinalMember(eventId: String, memberId: String) =
        merchant.setBanquetFinalMember(eventId, BanquetFinalMemberBody(memberId))
    /**
     * The detail flag defaults to false, so a call that omits it sends false to printBanquetBill.
     */
    suspend fun printBill(eventId: String, detail: Boolean = false) =
        merchant.printBanquetBill(eventId, detail)
    suspend fun retryDepositRefund(eventId: String) =
        merchant.retryBanquetDepositRefund(eventId)
    /**
     * Registers invoice data for the event; issueInvoice and voidInvoice then act on one invoice
     * by its invoiceId.
     */
    suspend fun registerInvoice(eventId: String, body: BanquetInvoiceBody) =
        merchant.registerBanquetInvoice(eventId, body)
    suspend fun issueInvoice(eventId: String, invoiceId: String) =
        merchant.issueBanquetInvoice(eventId, invoiceId)
    suspend fun voidInvoice(eventId: String, invoiceId: String) =
        merchant.voidBanquetInvoice(eventId, invoiceId)
    suspend fun listInvoices(eventId: String) = merchant.listBanquetInvoices(eventId)

    // ---------- Checkout ----------
    suspend fun previewSettlement(eventId: String) = merchant.previewBanquetSettlement(eventId)
    /**
     * Checkout has two routes with different body types, BanquetCheckoutBody here and
     * BanquetScanCheckoutBody for the scan route below; each is forwarded unchanged.
     */
    suspend fun checkout(eventId: String, body: BanquetCheckoutBody) =
        merchant.checkoutBanquetEvent(eventId, body)
    suspend fun checkoutScan(eventId: String, body: BanquetScanCheckoutBody) =
        merchant.checkoutBanquetEventScan(eventId, body)
}
