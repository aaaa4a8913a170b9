/*
 * Loads tenant info and turns a success into ShopInfo, while error results pass through unchanged.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 门店/租户基础信息仓库，基于 [MerchantRepository.tenantInfo]。
 */
class ShopRepository(private val merchant: MerchantRepository) {
    /**
     * Errors are returned as the same r object, not wrapped again.
     */
    suspend fun info(): ApiResult<ShopInfo> = when (val r = merchant.tenantInfo()) {
        is ApiResult.Ok -> ApiResult.Ok(r.value.toShopInfo())
        is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> r
    }
}
