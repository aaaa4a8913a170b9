/*
 * Decodes one reservation dish from snake_case JSON keys; every field has a default, so missing
 * keys still decode, and confirmation state and line total are derived from stored fields.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A dish attached to a reservation. */
@Serializable
data class ReservationDishDto(
    val id: String = "",
    @SerialName("menu_item_id") val menuItemId: String? = null,
    @SerialName("item_name") val itemName: String = "",
    @SerialName("price_cents") val priceCents: Long = 0,
    val qty: Int = 0,
    val remark: String = "",
    @SerialName("sort_no") val sortNo: Int = 0,
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("brought_at") val broughtAt: String? = null,
) {
    /**
     * True whenever confirmedAt is present; the timestamp text is never parsed.
     */
    val isConfirmed: Boolean get() = confirmedAt != null
    /**
     * Cents times quantity, e.g. 1250 × 3 = 3750; recomputed on each read and not serialized.
     */
    val totalCents: Long get() = priceCents * qty
}
