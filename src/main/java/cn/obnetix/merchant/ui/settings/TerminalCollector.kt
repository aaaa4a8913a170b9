/*
 * Serves as a collector for a flow of nullable terminals, so each emission reaches the settings
 * view model in order, and nulls produce no call.
 */
package cn.obnetix.merchant.ui.settings

import cn.obnetix.merchant.data.Terminal
import kotlinx.coroutines.flow.FlowCollector

/** 收到非空收银端时交给 SettingsViewModel.restoreTerminal 处理。 */
internal class TerminalCollector(
    private val model: SettingsViewModel,
) : FlowCollector<Terminal?> {
    override suspend fun emit(value: Terminal?) {
        if (value != null) model.restoreTerminal(value)
    }
}
