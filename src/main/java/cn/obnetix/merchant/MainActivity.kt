/*
 * Shows a one-button dialog saying the banquet edition is either not enabled or has expired; both
 * the confirm button and dismissing the dialog call onDismiss.
 */
package cn.obnetix.merchant

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * 宴席版未开通/已过期提示：
 * 标题区分是“没开通”还是“过期了”，只有一个确认按钮，点击或关闭即调用 [onDismiss]。
 */
@Composable
private fun BanquetUnavailableNotice(
    expired: Boolean,
    onDismiss: () -> Unit,
) {
    // Only the title depends on expired; the body text is the same in both cases.
    val title = if (expired) "宴席版已过期" else "未开通宴席版"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("我知道了") }
        },
        title = { Text(title) },
        text = { Text("如需开通或续费，请联系平台管理员。") },
    )
}
