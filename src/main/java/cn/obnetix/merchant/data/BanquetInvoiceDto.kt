/*
 * Decodes one invoice registered on a banquet event: its id, to issue or void it, and its status.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 宴席发票。 */
@Serializable
data class BanquetInvoiceDto(
    val id: String = "",
    val status: String = "",
)
