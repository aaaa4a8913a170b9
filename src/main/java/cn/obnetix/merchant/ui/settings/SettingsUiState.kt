/*
 * Holds the settings screen's terminal, printer options, owner flag, progress flags and messages,
 * and derives the role label, printer summary and test-print availability from them.
 */
package cn.obnetix.merchant.ui.settings

import cn.obnetix.merchant.data.Terminal

/** 设置页面展示状态。 */
data class SettingsUiState(
    val terminal: Terminal? = null,
    val printers: List<PrinterOption> = emptyList(),
    val isOwner: Boolean = false,
    val loaded: Boolean = false,
    val refreshing: Boolean = false,
    val loadError: String? = null,
    val printersLoaded: Boolean = false,
    val printersError: String? = null,
    val terminalNameInput: String = "",
    val savingName: Boolean = false,
    val bindingPrinter: Boolean = false,
    val testingPrint: Boolean = false,
    val confirmingDelete: Boolean = false,
    val deletingTerminal: Boolean = false,
    val actionError: String? = null,
    val successMessage: String? = null,
) {
    val roleLabel: String
        get() = if (isOwner) "店主" else "员工"

    val printerSummary: String
        get() {
            // A missing terminal returns the unregistered text before any printer check.
            val current = terminal ?: return "收银端未注册"
            return if (current.hasReceiptPrinter) {
                // A null or blank printer name falls back to the generic bound label.
                current.receiptPrinterName.takeUnless { it.isNullOrBlank() } ?: "已绑定打印机"
            } else {
                "未绑定（结账票使用门店级打印机）"
            }
        }

    /**
     * Requires the owner role and no test already running; a null terminal compares unequal to
     * true, giving false.
     */
    val canTestPrint: Boolean
        get() = isOwner && !testingPrint && terminal?.hasReceiptPrinter == true
}
