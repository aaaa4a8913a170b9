/*
 * Decodes one page of invoices from JSON; missing fields yield an empty first page sized 20.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceListDto(
    val list: List<InvoiceDto> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20,
)
