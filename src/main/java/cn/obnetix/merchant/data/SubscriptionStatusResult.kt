package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 订阅状态 */
suspend fun MerchantRepository.subscriptionStatusResult(): ApiEnvelope<SubscriptionStatusDto> =
    currentApi().subscriptionStatus()
