package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 当前登录信息（Me） */
suspend fun MerchantRepository.meResult(): ApiEnvelope<MeData> = currentApi().me()
