/*
 * Decodes one invoice registered on a banquet event; only its id is read, to issue or void it.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 宴席发票。 */
@Serializable
data class BanquetInvoiceDto(
    val id: String = "",
)
