package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 当前用户资料 */
suspend fun MerchantRepository.userProfileResult(): ApiEnvelope<UserProfileDto> = currentApi().userProfile()
