/*
 * Request body that moves the listed item quantities to one target table, with items serialized as
 * a list of MoveDishItemBody entries.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class MoveDishesBody(
    @SerialName("target_table_id") val targetTableId: String,
    val items: List<MoveDishItemBody>,
)
