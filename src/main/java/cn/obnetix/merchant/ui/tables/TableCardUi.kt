/*
 * Holds the display texts and status tone for one table card; the three trailing texts default to
 * empty.
 */
package cn.obnetix.merchant.ui.tables

import cn.obnetix.merchant.ui.common.StatusTone

data class TableCardUi(
    val title: String,
    val tone: StatusTone,
    val statusText: String,
    val amountText: String,
    val durationText: String,
    val tempTagText: String = "",
    val peopleText: String = "",
    val groupTagText: String = "",
)
