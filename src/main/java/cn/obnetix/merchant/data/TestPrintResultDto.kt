/*
 * Serializable holder for one text content value, which defaults to empty when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class TestPrintResultDto(
    val content: String = "",
)
