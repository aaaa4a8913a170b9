/*
 * Sorts menu categories ascending by sortOrder; categories with equal sortOrder compare as equal,
 * so a stable sort keeps their order.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.data.MenuCategoryDto

internal class MenuCategorySortOrderComparator<T> : Comparator<MenuCategoryDto> {
    override fun compare(a: MenuCategoryDto, b: MenuCategoryDto): Int = compareValues(a.sortOrder, b.sortOrder)
}
