/*
 * Holds a deposit reply: an optional deposit, a code URL and a base64 QR PNG, each with a default
 * when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeDepositResultDto(
    val deposit: ReservationDepositDto? = null,
    @SerialName("code_url") val codeUrl: String = "",
    @SerialName("qr_png_base64") val qrPngBase64: String = "",
)
