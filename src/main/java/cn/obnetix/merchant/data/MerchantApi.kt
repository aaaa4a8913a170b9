/*
 * Declares the Retrofit contract for the merchant backend. Each suspend method maps to one HTTP
 * call, and its path is resolved against the base URL of the Retrofit instance that implements the
 * interface; no path here starts with a slash. Retrofit builds each request from the @Path, @Query
 * and @Body annotations and deserializes the reply with that instance's converter. Almost every
 * reply is parsed as an ApiEnvelope around a DTO, which callers unwrap themselves. The methods
 * share no state beyond the Retrofit instance and its OkHttp client, and most have no required
 * call order in the shown code.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * When Retrofit implements this interface, a suspend method that returns ApiEnvelope directly
 * throws HttpException on a non-2xx status and IOException on network failure. Callers therefore
 * need exception handling around every method except lockTable.
 */
interface MerchantApi {
    @POST("auth/login")
    suspend fun login(@Body body: LoginBody): ApiEnvelope<LoginData>

    @GET("auth/me")
    suspend fun me(): ApiEnvelope<MeData>

    @GET("tenant/info")
    suspend fun tenantInfo(): ApiEnvelope<TenantInfoDto>

    @GET("subscription/status")
    suspend fun subscriptionStatus(): ApiEnvelope<SubscriptionStatusDto>

    @GET("table")
    suspend fun listTables(): ApiEnvelope<List<TableDto>>

    @GET("stats/overview")
    suspend fun statsOverview(): ApiEnvelope<StatsOverviewDto>

    @GET("table/{id}/dishes")
    suspend fun tableDishes(@Path("id") tableId: String): ApiEnvelope<List<TableDishDto>>

    @GET("menu/items/{id}")
    suspend fun menuItemDetail(@Path("id") menuItemId: String): ApiEnvelope<MenuItemFlavorsDto>

    @POST("order")
    suspend fun placeOrder(@Body body: PlaceOrderBody): ApiEnvelope<OrderDto>

    /**
     * Shares its URL with orderQueryDetail. The two differ only in the DTO the envelope is parsed
     * into, so pick the method by the shape the caller needs.
     */
    @GET("order/{id}")
    suspend fun orderDetail(@Path("id") orderId: String): ApiEnvelope<OrderDto>

    @POST("order/{id}/checkout")
    suspend fun checkout(@Path("id") orderId: String, @Body body: CheckoutBody): ApiEnvelope<CheckoutResultDto>

    @POST("order/{id}/refund")
    suspend fun refund(@Path("id") orderId: String, @Body body: RefundBody): ApiEnvelope<RefundDto>

    @GET("refund/{id}")
    suspend fun refundDetail(@Path("id") refundId: String): ApiEnvelope<RefundDto>

    /**
     * A null status makes Retrofit drop the query parameter entirely, so the request is a plain
     * GET of order with no filter. An empty string would instead be sent as status= with no value.
     */
    @GET("order")
    suspend fun listOrders(@Query("status") status: String?): ApiEnvelope<List<OrderListItemDto>>

    /**
     * Same null rule as listOrders. Passing null for categoryId lists items without a category_id
     * parameter.
     */
    @GET("menu/items")
    suspend fun listMenuItems(@Query("category_id") categoryId: String?): ApiEnvelope<List<MenuItemDto>>

    @GET("menu/categories")
    suspend fun listMenuCategories(): ApiEnvelope<List<MenuCategoryDto>>

    @GET("menu/meal-deals")
    suspend fun listMealDeals(): ApiEnvelope<List<MealDealDto>>

    /**
     * Like checkout and refund, the order id goes in the path and the payment details go in the
     * body. Both parameters are non-null, so neither can be left out.
     */
    @POST("order/{id}/scan-pay")
    suspend fun scanPay(@Path("id") orderId: String, @Body body: ScanPayBody): ApiEnvelope<ScanPayResultDto>

    @GET("shift/current")
    suspend fun shiftCurrent(): ApiEnvelope<ShiftCurrentDto>

    /**
     * Takes no parameters, so Retrofit sends the POST with an empty request body. The reply reuses
     * ShiftCurrentDto, the shape that shiftCurrent also returns.
     */
    @POST("shift/handover")
    suspend fun shiftHandover(): ApiEnvelope<ShiftCurrentDto>

    /**
     * printReceipt and printQueueTicket share TerminalBody and PrintResultDto and differ only in
     * their final path segment.
     */
    @POST("order/{id}/print-receipt")
    suspend fun printReceipt(@Path("id") orderId: String, @Body body: TerminalBody): ApiEnvelope<PrintResultDto>

    @POST("order/{id}/print-queue-ticket")
    suspend fun printQueueTicket(@Path("id") orderId: String, @Body body: TerminalBody): ApiEnvelope<PrintResultDto>

    /**
     * Unlike the receipt and queue-ticket prints, this call takes no body and parses the envelope
     * data as Unit, so there is no PrintResultDto to inspect.
     */
    @POST("order/{id}/print")
    suspend fun reprintKitchenTicket(@Path("id") orderId: String): ApiEnvelope<Unit>

    @POST("order/{id}/print-customer-receipt")
    suspend fun printCustomerReceipt(@Path("id") orderId: String, @Body body: PrintCustomerReceiptRequest): ApiEnvelope<CustomerReceiptResultDto>

    /**
     * terminal_id is a non-null String, so Retrofit always sends it. An empty string still
     * produces terminal_id= on the URL.
     */
    @GET("order/{id}/customer-receipt-options")
    suspend fun customerReceiptOptions(@Path("id") orderId: String, @Query("terminal_id") terminalId: String): ApiEnvelope<CustomerReceiptOptionsDto>

    /**
     * The two placeholders are filled independently. Because returnNo is encoded like id, a return
     * number containing a slash stays inside its own segment.
     */
    @POST("order/{id}/returns/{returnNo}/print")
    suspend fun printReturnSlip(@Path("id") orderId: String, @Path("returnNo") returnNo: String): ApiEnvelope<PrintResultDto>

    @POST("cashier/terminals/register")
    suspend fun registerTerminal(@Body body: RegisterTerminalBody): ApiEnvelope<TerminalDto>

    @GET("cashier/terminals")
    suspend fun listTerminals(): ApiEnvelope<List<TerminalDto>>

    @PATCH("cashier/terminals/{id}")
    suspend fun updateTerminal(@Path("id") id: String, @Body body: UpdateTerminalBody): ApiEnvelope<TerminalDto>

    /**
     * Parses the envelope data as Unit, so success is judged from the envelope and the HTTP status
     * alone.
     */
    @DELETE("cashier/terminals/{id}")
    suspend fun deleteTerminal(@Path("id") id: String): ApiEnvelope<Unit>

    @GET("printer")
    suspend fun listPrinters(): ApiEnvelope<List<PrinterDto>>

    @POST("printer/test")
    suspend fun testPrint(@Body body: TestPrintBody): ApiEnvelope<TestPrintResultDto>

    /**
     * Not scoped to an order: the phone suffix is the only input. Since it is non-null,
     * phone_suffix is always present on the URL.
     */
    @GET("order/member-lookup")
    suspend fun lookupOrderMember(@Query("phone_suffix") phoneSuffix: String): ApiEnvelope<MemberLookupResultDto>

    /**
     * attachOrderMember and detachOrderMember, the DELETE on the same path, both return
     * AttachMemberResultDto, so one handler can read the result of either.
     */
    @POST("order/{id}/member")
    suspend fun attachOrderMember(
        @Path("id") orderId: String,
        @Body body: AttachMemberBody,
    ): ApiEnvelope<AttachMemberResultDto>

    /**
     * Reads the member account through the order id, so the caller does not need the member's own
     * id.
     */
    @GET("order/{id}/member-account")
    suspend fun orderMemberAccount(@Path("id") orderId: String): ApiEnvelope<MemberAccountDto>

    @DELETE("order/{id}/member")
    suspend fun detachOrderMember(@Path("id") orderId: String): ApiEnvelope<AttachMemberResultDto>

    /**
     * This is the same GET of order/{id} as orderDetail, but the reply is parsed into
     * OrderDetailDto. Each method therefore exposes only the fields its own DTO declares.
     */
    @GET("order/{id}")
    suspend fun orderQueryDetail(@Path("id") orderId: String): ApiEnvelope<OrderDetailDto>

    @POST("order/queue")
    suspend fun createQueueOrder(@Body body: QueueOrderBody): ApiEnvelope<OrderDto>

    @GET("order/queue-board")
    suspend fun queueBoard(): ApiEnvelope<QueueBoardDto>

    /**
     * updateOrderGuestCount, applyOrderDiscount and removeOrderDiscount all return OrderDto, so
     * their results can feed the same order-handling code as orderDetail.
     */
    @PUT("order/{id}/guest-count")
    suspend fun updateOrderGuestCount(
        @Path("id") orderId: String,
        @Body body: GuestCountBody,
    ): ApiEnvelope<OrderDto>

    @POST("order/{id}/discount")
    suspend fun applyOrderDiscount(
        @Path("id") orderId: String,
        @Body body: ApplyDiscountBody,
    ): ApiEnvelope<OrderDto>

    /**
     * Removal is a DELETE on the same path that applyOrderDiscount POSTs to, and it needs no body.
     */
    @DELETE("order/{id}/discount")
    suspend fun removeOrderDiscount(@Path("id") orderId: String): ApiEnvelope<OrderDto>

    @GET("discount/schemes")
    suspend fun listDiscountSchemes(): ApiEnvelope<List<DiscountSchemeDto>>

    @POST("order/{id}/returns")
    suspend fun returnDishes(
        @Path("id") orderId: String,
        @Body body: ReturnDishesBody,
    ): ApiEnvelope<ReturnDishesResultDto>

    /**
     * Returns Unit data, unlike the other order PUT, updateOrderGuestCount, which returns the
     * OrderDto.
     */
    @PUT("order/{id}/queue-progress")
    suspend fun updateQueueProgress(
        @Path("id") orderId: String,
        @Body body: QueueProgressBody,
    ): ApiEnvelope<Unit>

    @POST("order/{id}/close")
    suspend fun closeOrder(@Path("id") orderId: String): ApiEnvelope<Unit>

    @GET("invoices/{id}")
    suspend fun getInvoice(@Path("id") invoiceId: String): ApiEnvelope<InvoiceDto>

    @POST("invoices/{id}/issue")
    suspend fun issueInvoice(@Path("id") invoiceId: String): ApiEnvelope<InvoiceDto>

    /**
     * Returns OkDto, while issueInvoice on the neighbouring path returns a full InvoiceDto.
     */
    @POST("invoices/{id}/void")
    suspend fun voidInvoice(@Path("id") invoiceId: String): ApiEnvelope<OkDto>

    @POST("invoices/{id}/print")
    suspend fun printInvoice(
        @Path("id") invoiceId: String,
        @Body body: PrintInvoiceRequest,
    ): ApiEnvelope<PrintResultDto>

    /**
     * Every filter and both paging values are nullable, so any subset can be sent. For example,
     * listInvoices("x", null, null, null, null) yields only order_id=x, with no page or page_size
     * on the URL.
     */
    @GET("invoices")
    suspend fun listInvoices(
        @Query("order_id") orderId: String?,
        @Query("group_id") groupId: String?,
        @Query("status") status: String?,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?,
    ): ApiEnvelope<InvoiceListDto>

    @POST("invoices")
    suspend fun createInvoice(@Body body: CreateInvoiceRequest): ApiEnvelope<InvoiceDto>

    // User profile
    @GET("user/profile")
    suspend fun userProfile(): ApiEnvelope<UserProfileDto>

    /**
     * The reply is parsed into UpdatedProfileDto, a different type from the UserProfileDto that
     * userProfile returns.
     */
    @PUT("user/profile")
    suspend fun updateProfile(@Body body: UpdateProfileBody): ApiEnvelope<UpdatedProfileDto>

    @PUT("auth/password")
    suspend fun changePassword(@Body body: ChangePasswordBody): ApiEnvelope<Unit>

    /**
     * Addressed by member id under member/members rather than by order id, unlike the other member
     * calls above.
     */
    @GET("member/members/{id}/invoice-profiles")
    suspend fun listMemberInvoiceProfiles(@Path("id") memberId: String): ApiEnvelope<List<InvoiceProfileDto>>

    /**
     * This is the only method that returns Response<ResponseBody> instead of ApiEnvelope. Retrofit
     * does not throw on a non-2xx status here, so the caller must check isSuccessful or the status
     * code itself and read the body unparsed. Close the ResponseBody once it has been read.
     */
    @PUT("table/{id}/lock")
    suspend fun lockTable(@Path("id") tableId: String, @Body body: LockTableBody): Response<ResponseBody>

    /**
     * mergeTable and moveTableDishes both return TransferResultDto and take the source table id in
     * the path.
     */
    @POST("table/{id}/merge-table")
    suspend fun mergeTable(@Path("id") tableId: String, @Body body: MergeTableBody): ApiEnvelope<TransferResultDto>

    /**
     * The path id is the parent table. The new table comes back as a TableDto, the same element
     * type that listTables returns.
     */
    @POST("table/{id}/temp")
    suspend fun createTempTable(@Path("id") parentId: String): ApiEnvelope<TableDto>

    @POST("table/{id}/move-dishes")
    suspend fun moveTableDishes(@Path("id") tableId: String, @Body body: MoveDishesBody): ApiEnvelope<TransferResultDto>

    @POST("table/{id}/cancel")
    suspend fun cancelTable(@Path("id") tableId: String): ApiEnvelope<CancelTableResultDto>

    /**
     * Returns the updated item as MenuItemDto, the element type of listMenuItems.
     */
    @PUT("menu/items/{id}/sold-out")
    suspend fun setMenuItemSoldOut(
        @Path("id") menuItemId: String,
        @Body body: UpdateMenuItemSoldOutBody,
    ): ApiEnvelope<MenuItemDto>

    /**
     * Custom meal deals are read in three steps: deals, then groups by deal id, then items by
     * group id.
     */
    @GET("menu/custom-meal-deals")
    suspend fun listCustomMealDeals(): ApiEnvelope<List<CustomMealDealDto>>

    @GET("menu/custom-meal-deals/{id}/groups")
    suspend fun listCustomMealDealGroups(@Path("id") dealId: String): ApiEnvelope<List<CustomMealDealGroupDto>>

    /**
     * The item lookup sits under custom-meal-deal-groups, not nested under the deal, so only the
     * group id is needed here.
     */
    @GET("menu/custom-meal-deal-groups/{id}/items")
    suspend fun listCustomMealDealGroupItems(
        @Path("id") groupId: String,
    ): ApiEnvelope<List<CustomMealDealGroupItemDto>>

    // Banquet lifecycle API mappings.
    @GET("banquet/status")
    suspend fun banquetStatus(): ApiEnvelope<BanquetStatusDto>

    /**
     * Returns a BanquetHallListDto wrapper rather than a bare List, unlike listTables and the menu
     * listings.
     */
    @GET("banquet/halls")
    suspend fun listBanquetHalls(): ApiEnvelope<BanquetHallListDto>

    @POST("banquet/halls")
    suspend fun createBanquetHall(@Body body: CreateBanquetHallBody): ApiEnvelope<BanquetHallDto>

    @DELETE("banquet/halls/{id}")
    suspend fun deleteBanquetHall(@Path("id") id: String): ApiEnvelope<Unit>

    /**
     * Renaming and status changes are separate PATCH endpoints. BanquetNameBody and
     * BanquetStatusBody are reused for the zone variants further down.
     */
    @PATCH("banquet/halls/{id}")
    suspend fun renameBanquetHall(@Path("id") id: String, @Body body: BanquetNameBody): ApiEnvelope<Unit>

    @PATCH("banquet/halls/{id}/status")
    suspend fun setBanquetHallStatus(@Path("id") id: String, @Body body: BanquetStatusBody): ApiEnvelope<Unit>

    @POST("banquet/halls/{id}/zones")
    suspend fun addBanquetZone(
        @Path("id") hallId: String,
        @Body body: AddBanquetZoneBody,
    ): ApiEnvelope<BanquetZoneDto>

    @POST("banquet/halls/{id}/tables")
    suspend fun assignBanquetTables(@Path("id") hallId: String, @Body body: AssignBanquetTablesBody): ApiEnvelope<Unit>

    /**
     * Hall id and table id are both path segments. Where the table moves to travels in
     * BanquetMoveTableBody.
     */
    @PATCH("banquet/halls/{id}/tables/{tableId}")
    suspend fun moveBanquetTable(@Path("id") id: String, @Path("tableId") tableId: String, @Body body: BanquetMoveTableBody): ApiEnvelope<Unit>

    @DELETE("banquet/halls/{id}/tables/{tableId}")
    suspend fun removeBanquetTable(@Path("id") id: String, @Path("tableId") tableId: String): ApiEnvelope<Unit>

    @DELETE("banquet/halls/{id}/zones/{zoneId}")
    suspend fun deleteBanquetZone(@Path("id") id: String, @Path("zoneId") zoneId: String): ApiEnvelope<Unit>

    @PATCH("banquet/halls/{id}/zones/{zoneId}")
    suspend fun renameBanquetZone(@Path("id") id: String, @Path("zoneId") zoneId: String, @Body body: BanquetNameBody): ApiEnvelope<Unit>

    @PATCH("banquet/halls/{id}/zones/{zoneId}/status")
    suspend fun setBanquetZoneStatus(@Path("id") id: String, @Path("zoneId") zoneId: String, @Body body: BanquetStatusBody): ApiEnvelope<Unit>

    @GET("banquet/events")
    suspend fun listBanquetEvents(): ApiEnvelope<BanquetEventListDto>

    @POST("banquet/events")
    suspend fun createBanquetEvent(@Body body: CreateBanquetEventBody): ApiEnvelope<BanquetEventDto>

    @GET("banquet/events/history")
    suspend fun listBanquetHistory(): ApiEnvelope<BanquetHistoryListDto>

    /**
     * An event is cancelled with DELETE on its own path. Tables within an event are cancelled with
     * a POST to their cancel sub-path instead.
     */
    @DELETE("banquet/events/{id}")
    suspend fun cancelBanquetEvent(@Path("id") id: String): ApiEnvelope<Unit>

    @GET("banquet/events/{id}")
    suspend fun getBanquetEvent(@Path("id") id: String): ApiEnvelope<BanquetEventDto>

    @PATCH("banquet/events/{id}/member")
    suspend fun setBanquetFinalMember(@Path("id") id: String, @Body body: BanquetFinalMemberBody): ApiEnvelope<Unit>

    @POST("banquet/events/{id}/start")
    suspend fun startBanquetEvent(@Path("id") id: String): ApiEnvelope<Unit>

    @POST("banquet/events/{id}/close-empty")
    suspend fun closeEmptyBanquetEvent(@Path("id") id: String): ApiEnvelope<Unit>

    /**
     * Addresses one table inside one event, so both the event id and the table id are required.
     */
    @PATCH("banquet/events/{id}/tables/{tableId}/headcount")
    suspend fun updateBanquetTableHeadcount(@Path("id") id: String, @Path("tableId") tableId: String, @Body body: BanquetTableHeadcountBody): ApiEnvelope<Unit>

    /**
     * A Kotlin default on an interface method: calls that omit detail pass false. Because the
     * parameter is a non-null Boolean, Retrofit always sends it, so the URL carries detail=false
     * rather than leaving the parameter out.
     */
    @POST("banquet/events/{id}/bill/print")
    suspend fun printBanquetBill(@Path("id") id: String, @Query("detail") detail: Boolean = false): ApiEnvelope<Unit>

    @GET("banquet/events/{id}/settlement/preview")
    suspend fun previewBanquetSettlement(@Path("id") id: String): ApiEnvelope<BanquetSettlementPreviewDto>

    /**
     * The cash-style checkout and the scan-pay checkout below take different bodies but return the
     * same BanquetCheckoutResultDto, so both results can be handled alike.
     */
    @POST("banquet/events/{id}/checkout")
    suspend fun checkoutBanquetEvent(@Path("id") id: String, @Body body: BanquetCheckoutBody): ApiEnvelope<BanquetCheckoutResultDto>

    @POST("banquet/events/{id}/checkout/scan-pay")
    suspend fun checkoutBanquetEventScan(@Path("id") id: String, @Body body: BanquetScanCheckoutBody): ApiEnvelope<BanquetCheckoutResultDto>

    /**
     * The event-level retry sends no body and returns Unit data. The table-group retry further
     * down needs a RetryDepositRefundBody and returns a RetryDepositRefundDto.
     */
    @POST("banquet/events/{id}/settlement/deposit-refund/retry")
    suspend fun retryBanquetDepositRefund(@Path("id") id: String): ApiEnvelope<Unit>

    @GET("banquet/events/{id}/invoices")
    suspend fun listBanquetInvoices(@Path("id") id: String): ApiEnvelope<BanquetInvoiceListDto>

    /**
     * Invoices are nested under the event. Issue and void address one invoice by both the event id
     * and the invoice id; issuing returns the BanquetInvoiceDto, while voiding returns Unit data.
     */
    @POST("banquet/events/{id}/invoices")
    suspend fun registerBanquetInvoice(@Path("id") id: String, @Body body: BanquetInvoiceBody): ApiEnvelope<BanquetInvoiceDto>

    @POST("banquet/events/{id}/invoices/{invoiceId}/issue")
    suspend fun issueBanquetInvoice(@Path("id") id: String, @Path("invoiceId") invoiceId: String): ApiEnvelope<BanquetInvoiceDto>

    @POST("banquet/events/{id}/invoices/{invoiceId}/void")
    suspend fun voidBanquetInvoice(@Path("id") id: String, @Path("invoiceId") invoiceId: String): ApiEnvelope<Unit>

    /**
     * Returns the added table as BanquetEventTableDto. Cancelling uses the event id plus that
     * table's id.
     */
    @POST("banquet/events/{id}/tables")
    suspend fun addBanquetEventTable(@Path("id") id: String, @Body body: AddBanquetTableBody): ApiEnvelope<BanquetEventTableDto>

    @POST("banquet/events/{id}/tables/{tableId}/cancel")
    suspend fun cancelBanquetEventTable(@Path("id") id: String, @Path("tableId") tableId: String): ApiEnvelope<Unit>

    @POST("banquet/events/{id}/shared-dishes")
    suspend fun addBanquetSharedDish(@Path("id") id: String, @Body body: BanquetSharedDishBody): ApiEnvelope<BanquetSharedDishResultDto>

    @GET("banquet/table-groups")
    suspend fun listTableGroups(): ApiEnvelope<TableGroupListDto>

    @POST("banquet/table-groups")
    suspend fun createTableGroup(@Body body: CreateTableGroupBody): ApiEnvelope<TableGroupDto>

    /**
     * A null date omits the parameter, so the history request then carries no date filter.
     */
    @GET("banquet/table-groups/history")
    suspend fun listTableGroupHistory(@Query("date") date: String?): ApiEnvelope<TableGroupHistoryListDto>

    @GET("banquet/table-groups/{id}")
    suspend fun getTableGroup(@Path("id") groupId: String): ApiEnvelope<TableGroupDto>

    /**
     * Adding, removing, re-primarying and splitting all return the group as TableGroupDto.
     * Dissolve and cancel return only OkDto.
     */
    @POST("banquet/table-groups/{id}/tables")
    suspend fun addTableToGroup(@Path("id") groupId: String, @Body body: AddTableToGroupBody): ApiEnvelope<TableGroupDto>

    @DELETE("banquet/table-groups/{id}/tables/{tableId}")
    suspend fun removeTableFromGroup(@Path("id") groupId: String, @Path("tableId") tableId: String): ApiEnvelope<TableGroupDto>

    @POST("banquet/table-groups/{id}/primary")
    suspend fun changePrimaryTable(@Path("id") groupId: String, @Body body: ChangePrimaryBody): ApiEnvelope<TableGroupDto>

    @POST("banquet/table-groups/{id}/split")
    suspend fun splitTableGroup(@Path("id") groupId: String, @Body body: SplitTableBody): ApiEnvelope<TableGroupDto>

    @POST("banquet/table-groups/{id}/dissolve")
    suspend fun dissolveTableGroup(@Path("id") groupId: String): ApiEnvelope<OkDto>

    @POST("banquet/table-groups/{id}/cancel")
    suspend fun cancelTableGroup(@Path("id") groupId: String): ApiEnvelope<OkDto>

    @GET("banquet/table-groups/{id}/events")
    suspend fun groupEvents(@Path("id") groupId: String): ApiEnvelope<List<GroupEventDto>>

    @PUT("banquet/table-groups/{id}/member")
    suspend fun setTableGroupMember(@Path("id") groupId: String, @Body body: SetTableGroupMemberBody): ApiEnvelope<Unit>

    @GET("banquet/table-groups/{id}/invoice-context")
    suspend fun groupInvoiceContext(@Path("id") groupId: String): ApiEnvelope<GroupInvoiceContextDto>

    /**
     * Regular and scan-pay group checkouts share GroupCheckoutResultDto, mirroring the event-level
     * checkout pair.
     */
    @POST("banquet/table-groups/{id}/checkout")
    suspend fun checkoutTableGroup(@Path("id") groupId: String, @Body body: GroupCheckoutBody): ApiEnvelope<GroupCheckoutResultDto>

    @POST("banquet/table-groups/{id}/checkout/scan-pay")
    suspend fun scanCheckoutTableGroup(@Path("id") groupId: String, @Body body: GroupScanCheckoutBody): ApiEnvelope<GroupCheckoutResultDto>

    @POST("banquet/table-groups/{id}/checkout/deposit-refund/retry")
    suspend fun retryGroupDepositRefund(@Path("id") groupId: String, @Body body: RetryDepositRefundBody): ApiEnvelope<RetryDepositRefundDto>

    /**
     * All five parameters are nullable and are dropped when null. For example,
     * listReservations("d", null, null, 1, 20) sends only date=d, page=1 and page_size=20.
     */
    @GET("banquet/reservations")
    suspend fun listReservations(
        @Query("date") date: String?,
        @Query("session") session: String?,
        @Query("status") status: String?,
        @Query("page") page: Int?,
        @Query("page_size") pageSize: Int?,
    ): ApiEnvelope<ReservationListDto>

    @POST("banquet/reservations")
    suspend fun createReservation(@Body body: CreateReservationRequest): ApiEnvelope<ReservationDto>

    /**
     * Both filters are optional in the same way, and the reply is parsed as AvailabilityDto.
     */
    @GET("banquet/reservations/availability")
    suspend fun reservationAvailability(@Query("date") date: String?, @Query("session") session: String?): ApiEnvelope<AvailabilityDto>

    @GET("banquet/reservations/{id}")
    suspend fun getReservation(@Path("id") id: String): ApiEnvelope<ReservationDto>

    @PATCH("banquet/reservations/{id}")
    suspend fun updateReservation(@Path("id") id: String, @Body body: UpdateReservationRequest): ApiEnvelope<ReservationDto>

    /**
     * confirm, reject, cancel and seat each take their own request type and return the
     * ReservationDto. no-show and complete take no body and return OkDto.
     */
    @POST("banquet/reservations/{id}/confirm")
    suspend fun confirmReservation(@Path("id") id: String, @Body body: ConfirmReservationRequest): ApiEnvelope<ReservationDto>

    @POST("banquet/reservations/{id}/reject")
    suspend fun rejectReservation(@Path("id") id: String, @Body body: RejectReservationRequest): ApiEnvelope<ReservationDto>

    @POST("banquet/reservations/{id}/cancel")
    suspend fun cancelReservation(@Path("id") id: String, @Body body: CancelReservationRequest): ApiEnvelope<ReservationDto>

    @POST("banquet/reservations/{id}/seat")
    suspend fun seatReservation(@Path("id") id: String, @Body body: SeatReservationRequest): ApiEnvelope<ReservationDto>

    @POST("banquet/reservations/{id}/no-show")
    suspend fun noShowReservation(@Path("id") id: String): ApiEnvelope<OkDto>

    @POST("banquet/reservations/{id}/complete")
    suspend fun completeReservation(@Path("id") id: String): ApiEnvelope<OkDto>

    @POST("banquet/reservations/{id}/dishes/{dishId}/confirm")
    suspend fun confirmReservationDish(@Path("id") id: String, @Path("dishId") dishId: String): ApiEnvelope<OkDto>

    @GET("banquet/reservations/{id}/guests")
    suspend fun listReservationGuests(@Path("id") id: String): ApiEnvelope<ReservationGuestListDto>

    @POST("banquet/reservations/{id}/guests")
    suspend fun createReservationGuest(@Path("id") id: String, @Body body: CreateReservationGuestRequest): ApiEnvelope<ReservationGuestViewDto>

    @GET("banquet/reservations/{id}/invites")
    suspend fun listReservationInvites(@Path("id") id: String): ApiEnvelope<ReservationInviteListDto>

    @POST("banquet/reservations/{id}/invites")
    suspend fun createReservationInvite(@Path("id") id: String, @Body body: CreateReservationInviteRequest): ApiEnvelope<ReservationInviteDto>

    /**
     * Same URL and body type as createNativeReservationDeposit. The two differ only in the result
     * type the envelope is parsed into, so the method chosen decides which fields the caller can
     * read.
     */
    @POST("banquet/reservations/{id}/deposits")
    suspend fun createOfflineReservationDeposit(@Path("id") id: String, @Body body: CreateDepositRequest): ApiEnvelope<ReservationDepositDto>

    /**
     * Parses the reply as NativeDepositResultDto instead of ReservationDepositDto.
     */
    @POST("banquet/reservations/{id}/deposits")
    suspend fun createNativeReservationDeposit(@Path("id") id: String, @Body body: CreateDepositRequest): ApiEnvelope<NativeDepositResultDto>

    @GET("banquet/reservations/{id}/deposits")
    suspend fun listReservationDeposits(@Path("id") id: String): ApiEnvelope<ReservationDepositListDto>

    @GET("banquet/reservations/{id}/deposits/{depositId}")
    suspend fun getReservationDeposit(@Path("id") id: String, @Path("depositId") depositId: String): ApiEnvelope<ReservationDepositDto>

    /**
     * Refunds one deposit addressed by both ids and returns that deposit as ReservationDepositDto.
     */
    @POST("banquet/reservations/{id}/deposits/{depositId}/refund")
    suspend fun refundReservationDeposit(@Path("id") id: String, @Path("depositId") depositId: String): ApiEnvelope<ReservationDepositDto>

    /**
     * Invites and guests are addressed at top level by their own id, not under a reservation, so
     * these calls need only the invite or guest id.
     */
    @POST("banquet/invites/{id}/revoke")
    suspend fun revokeReservationInvite(@Path("id") id: String): ApiEnvelope<OkDto>

    @POST("banquet/guests/{id}/invite")
    suspend fun guestReservationInvite(@Path("id") id: String): ApiEnvelope<ReservationGuestLinkDto>

    @PATCH("banquet/guests/{id}")
    suspend fun updateReservationGuest(@Path("id") id: String, @Body body: UpdateReservationGuestRequest): ApiEnvelope<ReservationGuestViewDto>

    /**
     * Removing a guest returns OkDto, while updateReservationGuest returns the full
     * ReservationGuestViewDto.
     */
    @DELETE("banquet/guests/{id}")
    suspend fun deleteReservationGuest(@Path("id") id: String): ApiEnvelope<OkDto>
}
