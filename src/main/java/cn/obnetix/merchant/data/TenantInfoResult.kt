package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 当前租户 */
suspend fun MerchantRepository.tenantInfoResult(): ApiEnvelope<TenantInfoDto> = currentApi().tenantInfo()
