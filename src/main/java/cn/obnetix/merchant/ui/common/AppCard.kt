/*
 * The white rounded card that screens build on: AppCard lays its content out as a padded column,
 * optionally clickable as a whole, and SectionCard puts a title line above the content.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.cardElevation
import cn.obnetix.merchant.ui.theme.inkPrimary

/**
 * 卡片容器：白底、大圆角、无阴影；内容按列排布，默认 16dp 内边距、12dp 行距。
 * 传了 [onClick] 时整卡可点。
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(12.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val body: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(contentPadding), verticalArrangement = verticalArrangement, content = content)
    }
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = MaterialTheme.shapes.large,
            color = cardColor,
            shadowElevation = cardElevation,
            content = body,
        )
    } else {
        Surface(
            modifier = modifier,
            shape = MaterialTheme.shapes.large,
            color = cardColor,
            shadowElevation = cardElevation,
            content = body,
        )
    }
}

/** 带标题的分区卡片：标题一行，下面是分区内容。 */
@Composable
fun SectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    AppCard {
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = inkPrimary)
        content()
    }
}
