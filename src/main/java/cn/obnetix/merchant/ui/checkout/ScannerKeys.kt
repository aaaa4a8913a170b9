/*
 * Bridges key events from a keyboard-style barcode scanner to a ScannerBuffer: each key-down is fed
 * as a character (Enter as a line end), and a completed code goes to onCode.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * 扫码枪按键：按下事件逐字喂给 [buffer]，凑成完整付款码时交给 [onCode] 并吞掉该事件。
 * [enabled] 为 false 或非字符键时不处理，返回 false。
 */
internal fun handleScannerKey(
    event: KeyEvent,
    buffer: ScannerBuffer,
    enabled: Boolean,
    onCode: (String) -> Unit,
    nowMillis: Long,
): Boolean {
    if (!enabled || event.type != KeyEventType.KeyDown) return false
    val char = when (event.key) {
        Key.Enter, Key.NumPadEnter -> '\n'
        else -> event.utf16CodePoint.takeIf { it > 0 }?.toChar() ?: return false
    }
    val scanned = buffer.feed(char, nowMillis) as? ScannerEvent.Complete ?: return false
    onCode(scanned.barcode)
    return true
}
