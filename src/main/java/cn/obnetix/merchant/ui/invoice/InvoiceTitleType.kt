/*
 * Maps invoice title types to their wire strings and display labels, and unknown wire values fall
 * back to Personal.
 */
package cn.obnetix.merchant.ui.invoice

enum class InvoiceTitleType(val wire: String, val label: String) {
    Personal("personal", "个人"),
    Company("company", "公司");

    companion object {
        fun fromWire(wire: String): InvoiceTitleType {
            return entries.firstOrNull { it.wire == wire } ?: Personal
        }
    }
}
