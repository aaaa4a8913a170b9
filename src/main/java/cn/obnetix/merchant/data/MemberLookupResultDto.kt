/*
 * Wraps the member lookup rows; an absent list key decodes as an empty list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class MemberLookupResultDto(
    val list: List<MemberLookupItemDto> = emptyList(),
)
