/*
 * Wraps the embedded ZXing scan activity as a composable launcher set up for reading customer
 * payment codes, passing only a usable barcode string back to the caller.
 */
package cn.obnetix.merchant.ui.common

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** Returns a function that opens the barcode scanner; a non-empty trimmed result goes to [onBarcode]. */
@Composable
fun rememberCameraScanLauncher(onBarcode: (String) -> Unit): () -> Unit {
    // A cancelled scan gives null contents, and whitespace-only contents trim to empty; both are
    // dropped without calling onBarcode.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.trim()?.takeIf(String::isNotEmpty)?.let(onBarcode)
    }
    // The options are rebuilt on every launch, so each scan starts from the same fixed formats,
    // prompt and locked orientation.
    return { launcher.launch(paymentScanOptions()) }
}

private fun paymentScanOptions(): ScanOptions =
    ScanOptions().apply {
        setDesiredBarcodeFormats("QR_CODE", "CODE_128", "CODE_39")
        setPrompt("对准顾客付款码")
        setBeepEnabled(false)
        setOrientationLocked(true)
    }
