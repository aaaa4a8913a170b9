package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分组订单汇总 */
@Serializable
data class GroupOrderDto(
    val id: String,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("billing_scope") val billingScope: String = "",
    @SerialName("table_id") val tableId: String? = null,
    @SerialName("table_number") val tableNumber: String = "",
    val status: String = "",
    @SerialName("pay_status") val payStatus: String = "",
    @SerialName("guest_count") val guestCount: Int = 0,
    @SerialName("net_payable_cents") val netPayableCents: Long = 0,
    @SerialName("allocated_in_cents") val allocatedInCents: Long = 0,
    @SerialName("allocated_out_cents") val allocatedOutCents: Long = 0,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("member_name") val memberName: String = "",
    @SerialName("member_available_cents") val memberAvailableCents: Long = 0,
)
