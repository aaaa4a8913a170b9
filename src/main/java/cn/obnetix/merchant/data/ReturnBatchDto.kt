/*
 * Decodes one return batch from snake_case JSON, with its returned lines nested as OrderReturnDto
 * entries.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty text, 0.0 or an empty list.
 */
@Serializable
data class ReturnBatchDto(
    @SerialName("return_no") val returnNo: String = "",
    val reason: String = "",
    @SerialName("operator_name") val operatorName: String = "",
    @SerialName("created_at") val createdAt: String = "",
    /** 退货总金额 */
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    val items: List<OrderReturnDto> = emptyList(),
)
