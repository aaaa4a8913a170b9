/*
 * Sends menu and meal-deal calls through currentApi(), wrapped in request or requestLenient, and
 * reduces each successful payload to what the caller needs. Every failure variant of ApiResult
 * comes back unchanged, so only the Ok value is reshaped.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {

    /**
     * If the group list in an Ok result is null, it becomes an empty list, so callers never
     * receive null on success.
     */
    suspend fun listCustomMealDealGroups(dealId: String): ApiResult<List<CustomMealDealGroupDto>> =
        requestLenient { currentApi().listCustomMealDealGroups(dealId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * Items get the same null-to-empty mapping, looked up by groupId.
     */
    suspend fun listCustomMealDealGroupItems(groupId: String): ApiResult<List<CustomMealDealGroupItemDto>> =
        requestLenient { currentApi().listCustomMealDealGroupItems(groupId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * Fetches the whole menu item detail and keeps only its name. itemFlavors makes its own detail
     * request, so needing both costs two calls.
     */
    suspend fun itemName(menuItemId: String): ApiResult<String> =
        request { currentApi().menuItemDetail(menuItemId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.name)
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    suspend fun itemFlavors(menuItemId: String): ApiResult<List<FlavorGroupDto>> =
        request { currentApi().menuItemDetail(menuItemId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.flavors.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * The response body is dropped, and success is reported as Ok(Unit).
     */
    suspend fun setMenuItemSoldOut(itemId: String, soldOut: Boolean): ApiResult<Unit> =
        requestLenient { currentApi().setMenuItemSoldOut(itemId, UpdateMenuItemSoldOutBody(soldOut)) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

}
