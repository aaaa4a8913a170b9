/*
 * Serializable body whose only field is serialized under the JSON key reason.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class RejectReservationRequest(val reason: String)
