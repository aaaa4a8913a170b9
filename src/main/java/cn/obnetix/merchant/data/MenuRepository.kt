/*
 * Exposes the menu-domain reads and the sold-out toggle by forwarding each call straight to the
 * wrapped MerchantRepository and returning its ApiResult unchanged. It keeps no state of its own,
 * so calls can be made in any order and share nothing beyond that repository.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 菜单仓库：直接委托 [MerchantRepository]，此处只暴露菜单域接口。
 */
class MenuRepository(private val merchant: MerchantRepository) {

    suspend fun categories(): ApiResult<List<MenuCategoryDto>> = merchant.listMenuCategories()

    /**
     * A blank or whitespace-only categoryId is passed on as null, the same as calling with no
     * argument, so " " is never sent as an ID.
     */
    suspend fun items(categoryId: String? = null): ApiResult<List<MenuItemDto>> =
        merchant.listMenuItems(categoryId?.takeIf { it.isNotBlank() })

    /** 商品口味组（按 [menuItemId] 取）。 */
    suspend fun flavors(menuItemId: String): ApiResult<List<FlavorGroupDto>> =
        merchant.itemFlavors(menuItemId)

    /** 套餐列表。 */
    suspend fun mealDeals(): ApiResult<List<MealDealDto>> = merchant.listMealDeals()

    /** 自定义套餐列表。 */
    suspend fun customMealDeals(): ApiResult<List<CustomMealDealDto>> = merchant.listCustomMealDeals()

    /** 自定义套餐分组。 */
    suspend fun customDealGroups(dealId: String): ApiResult<List<CustomMealDealGroupDto>> =
        merchant.listCustomMealDealGroups(dealId)

    /** 自定义套餐分组下的商品。 */
    suspend fun customDealGroupItems(groupId: String): ApiResult<List<CustomMealDealGroupItemDto>> =
        merchant.listCustomMealDealGroupItems(groupId)

    /** 商品名（按 id 取）。 */
    suspend fun itemName(menuItemId: String): ApiResult<String> = merchant.itemName(menuItemId)

    /**
     * 售罄/恢复商品。
     */
    suspend fun setItemSoldOut(itemId: String, soldOut: Boolean): ApiResult<Unit> =
        merchant.setMenuItemSoldOut(itemId, soldOut)
}
