/*
 * Wraps invoice and menu API calls in ApiResult for the merchant app. Invoice calls go through
 * requestInSession, the menu category and item lists through request, and meal deal lists through
 * requestLenient. Results are mostly passed on as they come. voidInvoice turns any Ok payload into
 * Unit, and both meal deal lists turn a null payload into an empty list. ApiError, Network and
 * Parse results are returned unchanged, so callers handle one set of cases.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * Each method calls currentApi() inside its request lambda, so the API is looked up when the
 * request runs rather than once for the whole repository.
 */
class MerchantRepository {
    // ── Invoices ─────────────────────────────────────────────────────────────

    suspend fun voidInvoice(invoiceId: String): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().voidInvoice(invoiceId) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 开票打印带 terminal_id；未知则传空串。 */
    suspend fun printInvoice(
        invoiceId: String,
        terminalId: String?,
    ): ApiResult<PrintResultDto> =
        requestInSession {
            // A null terminalId is sent as an empty string, so the request always carries a
            // terminalId value; for example, printInvoice("A1", null) sends terminalId = "".
            currentApi().printInvoice(
                invoiceId,
                PrintInvoiceRequest(terminalId = terminalId ?: ""),
            )
        }

    /** 会员的开票资料列表。 */
    suspend fun listMemberInvoiceProfiles(
        memberId: String,
    ): ApiResult<List<InvoiceProfileDto>> =
        requestInSession { currentApi().listMemberInvoiceProfiles(memberId) }

    /** 团队结账开票上下文。 */
    suspend fun groupInvoiceContext(
        groupId: String,
    ): ApiResult<GroupInvoiceContextDto> =
        requestInSession { currentApi().groupInvoiceContext(groupId) }

    // ── 菜单 ──────────────────────────────────────────────────────────────────
    suspend fun listMenuCategories(): ApiResult<List<MenuCategoryDto>> =
        request { currentApi().listMenuCategories() }

    /** 菜品列表，可按 categoryId 过滤。 */
    suspend fun listMenuItems(categoryId: String? = null): ApiResult<List<MenuItemDto>> =
        request { currentApi().listMenuItems(categoryId) }

    /** 商家套餐列表；无数据时返回空列表。 */
    suspend fun listMealDeals(): ApiResult<List<MealDealDto>> =
        when (val r = requestLenient { currentApi().listMealDeals() }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 自定义套餐列表；无数据时返回空列表。 */
    suspend fun listCustomMealDeals(): ApiResult<List<CustomMealDealDto>> =
        when (val r = requestLenient { currentApi().listCustomMealDeals() }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

}
