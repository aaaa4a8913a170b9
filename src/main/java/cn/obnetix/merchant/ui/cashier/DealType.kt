/*
 * Pairs each deal kind with its string form, held in wire.
 */
package cn.obnetix.merchant.ui.cashier

enum class DealType(val wire: String) {
    MealDeal("meal_deal"),
    CustomMealDeal("custom_meal_deal"),
    ;
}
