package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 修改个人资料 */
suspend fun MerchantRepository.updateProfileResult(body: UpdateProfileBody): ApiEnvelope<UpdatedProfileDto> =
    currentApi().updateProfile(body)
