/*
 * Exposes merchant backend calls for reservation invites, reservation guests and invoices as
 * suspend functions returning ApiResult. Each method wraps its call in requestInSession and
 * resolves currentApi() inside that block, so the API instance is chosen when the request runs.
 * All results pass straight through except in listInvoices, which reshapes its paged success.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository(
) {

    suspend fun revokeReservationInvite(id: String): ApiResult<OkDto> =
        requestInSession { currentApi().revokeReservationInvite(id) }

    suspend fun listReservationGuests(id: String): ApiResult<ReservationGuestListDto> =
        requestInSession { currentApi().listReservationGuests(id) }

    /**
     * Takes the same id parameter as listReservationGuests, whereas updateReservationGuest below
     * is addressed by guestId.
     */
    suspend fun createReservationGuest(
        id: String,
        body: CreateReservationGuestRequest,
    ): ApiResult<ReservationGuestViewDto> =
        requestInSession { currentApi().createReservationGuest(id, body) }

    suspend fun updateReservationGuest(
        guestId: String,
        body: UpdateReservationGuestRequest,
    ): ApiResult<ReservationGuestViewDto> =
        requestInSession { currentApi().updateReservationGuest(guestId, body) }

    suspend fun deleteReservationGuest(id: String): ApiResult<OkDto> =
        requestInSession { currentApi().deleteReservationGuest(id) }

    suspend fun guestReservationInvite(id: String): ApiResult<ReservationGuestLinkDto> =
        requestInSession { currentApi().guestReservationInvite(id) }

    // ── 发票 ──

    suspend fun createInvoice(request: CreateInvoiceRequest): ApiResult<InvoiceDto> =
        requestInSession { currentApi().createInvoice(request) }

    /** 列出发票（分页响应 → 只取 list）；groupId、status、page、pageSize 原样传给接口。 */
    suspend fun listInvoices(
        orderId: String,
        groupId: String? = null,
        status: String? = null,
        page: Int? = null,
        pageSize: Int? = null,
    ): ApiResult<List<InvoiceDto>> {
        val result = requestInSession {
            currentApi().listInvoices(orderId, groupId, status, page, pageSize)
        }
        // Only Ok is rebuilt, keeping just the list and dropping any paging fields. Error variants
        // return unchanged, since they carry no paged value. This when has no else branch, so
        // every new ApiResult variant needs a branch here.
        return when (result) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.list)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }
    }

    suspend fun getInvoice(invoiceId: String): ApiResult<InvoiceDto> =
        requestInSession { currentApi().getInvoice(invoiceId) }

    suspend fun issueInvoice(invoiceId: String): ApiResult<InvoiceDto> =
        requestInSession { currentApi().issueInvoice(invoiceId) }

}
