/*
 * Joins keystrokes from a keyboard-style scanner into barcodes by their timing. Keys less than
 * windowMs apart accumulate. Enter or carriage return completes the code if it also arrives within
 * the window and at least MIN_LENGTH characters are held. Slower input is dropped as ordinary
 * typing.
 */
package cn.obnetix.merchant.ui.checkout

internal class ScannerBuffer(
    private val windowMs: Long = 60,
    private val resetMs: Long = 300
) {
    private val chars = StringBuilder()
    private var lastKeyAtMillis: Long? = null

    val pending: String get() = chars.toString()

    fun feed(char: Char, atMillis: Long): ScannerEvent {
        // A long pause since the last key drops whatever was buffered.
        val previous = lastKeyAtMillis
        if (previous != null && atMillis - previous >= resetMs) {
            clear()
        }
        return when (char) {
            '\n', '\r' -> {
                val complete = chars.length >= MIN_LENGTH &&
                    lastKeyAtMillis != null && atMillis - lastKeyAtMillis!! < windowMs
                // A short buffer or a late Enter also clears, so a partial code never carries
                // over.
                if (!complete) {
                    clear()
                    ScannerEvent.Pending
                } else {
                    val value = chars.toString()
                    clear()
                    ScannerEvent.Complete(value)
                }
            }
            else -> {
                val last = lastKeyAtMillis
                // A gap of windowMs or more restarts the buffer with this character. With 60 ms,
                // keys at 0 and 70 leave only the second.
                if (last != null && atMillis - last >= windowMs) {
                    chars.clear()
                    lastKeyAtMillis = null
                }
                // Past MAX_LENGTH the oldest character is dropped, which keeps the latest 64.
                if (chars.length >= MAX_LENGTH) {
                    chars.deleteCharAt(0)
                }
                chars.append(char)
                lastKeyAtMillis = atMillis
                ScannerEvent.Pending
            }
        }
    }

    private fun clear() {
        chars.clear()
        lastKeyAtMillis = null
    }

    companion object {
        const val MIN_LENGTH: Int = 2
        const val MAX_LENGTH: Int = 64
        const val INTER_KEY_MS: Long = 60
        const val RESET_MS: Long = 300
    }
}
