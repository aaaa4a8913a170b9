/*
 * The bottom action row of a form or cart: one wide primary button (optionally recoloured, with a
 * spinner while loading) followed by an optional secondary slot the caller fills.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 底部主操作条。颜色传 null 时用主题主色；[secondaryContent] 非空时排在主按钮右侧。
 */
@Composable
fun PrimaryActionBar(
    primaryLabel: String,
    onPrimary: () -> Unit,
    primaryEnabled: Boolean = true,
    loading: Boolean = false,
    primaryContainerColor: Color? = null,
    primaryOnColor: Color? = null,
    secondaryContent: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = onPrimary,
            modifier = Modifier.weight(1f).height(48.dp),
            enabled = primaryEnabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = primaryContainerColor ?: MaterialTheme.colorScheme.primary,
                contentColor = primaryOnColor ?: MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(end = 8.dp).size(18.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                )
            }
            Text(primaryLabel)
        }
        secondaryContent?.invoke()
    }
}
