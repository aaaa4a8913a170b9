/*
 * Result of a dish return, holding the return number, returned amount and print outcome, with
 * defaults so absent JSON fields still decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturnDishesResultDto(
    @SerialName("return_no") val returnNo: String = "",
    @SerialName("returned_amount") val returnedAmount: Double = 0.0,
    val print: PrintResultDto = PrintResultDto()
)
