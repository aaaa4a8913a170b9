/*
 * Decodes the tenant/info reply (shop name, contact, hours, business-day cutoff, open flag and tea
 * fee) from snake_case JSON; every field has a default, so missing keys still decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 门店/租户基础信息（线上结构），由 [toShopInfo] 转成 [ShopInfo]。 */
@Serializable
data class TenantInfoDto(
    @SerialName("shop_name") val shopName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    val address: String = "",
    /** 营业开始时间，HH:mm。 */
    @SerialName("open_time") val openTime: String = "",
    @SerialName("close_time") val closeTime: String = "",
    /** 营业日截止时间；空串表示未设置。 */
    @SerialName("business_day_cutoff") val businessDayCutoff: String = "",
    @SerialName("is_open") val isOpen: Boolean = false,
    @SerialName("tea_fee_enabled") val teaFeeEnabled: Boolean = false,
    /** 每位茶位费（分）。 */
    @SerialName("tea_fee_cents") val teaFeeCents: Int = 0,
)
