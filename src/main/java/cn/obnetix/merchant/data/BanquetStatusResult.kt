package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 查询宴会状态。 */
suspend fun MerchantRepository.banquetStatusResult(): ApiEnvelope<BanquetStatusDto> =
    currentApi().banquetStatus()
