/*
 * Holds the registered cashier terminal and its bound receipt printer; a blank printer id means no
 * printer is bound.
 */
package cn.obnetix.merchant.data

/** 已注册的收银端。参数顺序与 [TerminalDto.toTerminal] 一致。 */
data class Terminal(
    val id: String,
    val name: String,
    val receiptPrinterId: String,
    val receiptPrinterName: String,
) {
    /** 是否已绑定小票打印机。 */
    val hasReceiptPrinter: Boolean get() = receiptPrinterId.isNotBlank()
}
