/*
 * Returns banquet status through a suspending fetch lambda, which is either passed in directly or
 * taken from a MerchantRepository.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 宴会模式相关请求。
 */
class BanquetRepository(private val fetch: suspend () -> ApiResult<BanquetStatusDto>) {

    /**
     * Each status() call runs merchant.banquetStatus() again, because this class keeps no cached
     * result.
     */
    constructor(merchant: MerchantRepository) : this(fetch = { merchant.banquetStatus() })

    suspend fun status(): ApiResult<BanquetStatusDto> = fetch()
}
