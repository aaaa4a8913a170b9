/*
 * Result of one ScannerBuffer feed: either still collecting, or a finished barcode.
 */
package cn.obnetix.merchant.ui.checkout

sealed interface ScannerEvent {
    data object Pending : ScannerEvent
    data class Complete(val barcode: String) : ScannerEvent
}
