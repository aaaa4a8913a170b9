/*
 * Request body that sends a discount scheme id as the JSON field scheme_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplyDiscountBody(
    @SerialName("scheme_id") val schemeId: String,
)
