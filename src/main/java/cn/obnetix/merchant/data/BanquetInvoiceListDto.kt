/*
 * Serializable wrapper for the invoices of one banquet event; an absent list field decodes as an
 * empty list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetInvoiceListDto(
    val list: List<BanquetInvoiceDto> = emptyList(),
)
