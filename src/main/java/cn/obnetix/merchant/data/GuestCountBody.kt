/*
 * Request body that serializes a single guest count under the guest_count key.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestCountBody(
    @SerialName("guest_count")
    val guestCount: Int
)
