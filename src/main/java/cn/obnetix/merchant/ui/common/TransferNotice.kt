/*
 * A full-width strip in the brand container color carrying a one-off notice (for example the
 * result of moving dishes between tables), with a 关闭 button that hands dismissal to the caller.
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
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary

/** 操作结果提示条：不自动消失，点「关闭」调 [onDismiss]。 */
@Composable
fun TransferNotice(text: String, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(brandContainer)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, modifier = Modifier.weight(1f), color = brandPrimary, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onDismiss) {
            Text(text = "关闭", color = brandPrimary)
        }
    }
}
