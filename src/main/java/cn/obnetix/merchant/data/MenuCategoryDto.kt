/*
 * Decodes one menu category; id is required, name and sort_order default when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 菜品分类，按 [sortOrder] 升序展示。 */
@Serializable
data class MenuCategoryDto(
    val id: String,
    val name: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
)
