/*
 * Holds one cashier cart line; a deal's child lines point to their parent through parentLineId.
 */
package cn.obnetix.merchant.ui.cashier

data class CartLine(
  val lineId: String,
  val menuItemId: String,
  val name: String,
  val unitPriceCents: Long,
  val quantity: Int,
  val remark: String = "",
  val stockLimit: Int? = null,
  val flavorText: String = "",
  val flavorOptionIds: List<String> = emptyList(),
  val priceAdjustCents: Long = 0L,
  val dealType: DealType? = null,
  val dealId: String? = null,
  val parentLineId: String? = null,
) {
  /**
   * A line with a parentLineId counts only as a child, even when it also has a dealType.
   */
  val isDealParent: Boolean
    get() = dealType != null && parentLineId == null

  val isDealChild: Boolean
    get() = parentLineId != null

  /**
   * Blank flavor text yields an empty map, not a whitespace entry.
   */
  val flavorInfo: Map<String, String>
    get() = if (flavorText.isNotBlank()) mapOf("text" to flavorText) else emptyMap()
}
