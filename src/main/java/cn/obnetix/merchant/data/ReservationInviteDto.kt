/*
 * Holds one reservation invite as decoded by kotlinx.serialization, mapping snake_case JSON keys
 * to Kotlin properties and giving every field a default so that missing keys still decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only expiresAt and createdBy are nullable; absent text fields become empty strings and absent
 * flags become false.
 */
@Serializable
data class ReservationInviteDto(
    val id: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("reservation_id") val reservationId: String = "",
    val token: String = "",
    val title: String = "",
    @SerialName("host_name") val hostName: String = "",
    val message: String = "",
    @SerialName("show_dishes") val showDishes: Boolean = false,
    @SerialName("show_seat") val showSeat: Boolean = false,
    val status: String = "",
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_by") val createdBy: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("qr_png_base64") val qrPngBase64: String = "",
    @SerialName("qr_error") val qrError: String = "",
) {
    /**
     * Known values for status, which is a plain String and must be compared by text.
     */
    companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_REVOKED = "revoked"
    }
}
