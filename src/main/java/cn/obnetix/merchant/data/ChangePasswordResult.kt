package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 修改登录密码。 */
suspend fun MerchantRepository.changePasswordResult(
    newPassword: String,
): ApiEnvelope<Unit> = currentApi().changePassword(ChangePasswordBody(newPassword = newPassword))
