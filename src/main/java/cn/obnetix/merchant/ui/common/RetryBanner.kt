/*
 * Draws a full-width strip in the theme's error container color, with the message on the left and
 * a text button on the right. Tapping the button calls the caller's retry callback directly. The
 * composable keeps no state of its own.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 行内错误条。
 *
 * 语义：
 *  - 用于"已经显示上次可能过期的数据"之上的错误提示，避免阻塞主内容；
 *  - 右侧一个"重试"按钮触发 [onRetry]。
 */
@Composable
fun RetryBanner(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String = "重试"
) {
    // The caller's modifier comes first, so the full width, the tint and the padding chained after
    // it are layered on top of it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the message all the width the button leaves, so a long message wraps
        // instead of pushing the button out of the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium
        )
        // onRetry is passed through unchanged, so every tap invokes it once more.
        TextButton(onClick = onRetry) {
            Text(
                text = actionLabel,
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    }
}
