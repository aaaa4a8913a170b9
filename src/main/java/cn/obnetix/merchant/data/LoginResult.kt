package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/**
 * 门店员工登录。
 */
suspend fun MerchantRepository.loginResult(
    username: String,
    password: String,
    deviceId: String,
): ApiEnvelope<LoginData> = currentApi().login(
    LoginBody(username = username, password = password, deviceId = deviceId),
)
