/*
 * Wraps a call to tableCardLambda as a function of a Composer and an Int. It captures the banquet
 * event, three callbacks, the modifier and two changed values.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import cn.obnetix.merchant.data.BanquetEventDto

class TableCardUiLambda4(val dto: BanquetEventDto, val function: () -> Unit, val modifier: Modifier, val function1: () -> Unit, val function2: () -> Unit, val changed: Int, val changed1: Int) : Function2<Composer?, Int, Unit> {
	override fun invoke(p1: Composer?, p2: Int) {
		// Passes the captured values in constructor order, then the composer and the Int it was
		// invoked with.
		tableCardLambda(dto,
			function,
			modifier,
			function1,
			function2,
			changed,
			changed1, p1, p2)
	}
}
