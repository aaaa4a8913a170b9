/*
 * Click handler that stores the tapped event table in headcountTable and fills headcountText with
 * its current headcount, so a headcount of 12 becomes "12".
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.data.BanquetEventTableDto

internal class HeadcountClick(
    private val t: BanquetEventTableDto,
    private val headcountTable: MutableState<BanquetEventTableDto?>,
    private val headcountText: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        headcountTable.value = t
        headcountText.value = t.headcount.toString()
    }
}
