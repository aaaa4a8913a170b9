/*
 * Renders one meal deal as a fixed-height card. A top row shows the deal name and the formatted
 * price, and a short contents summary sits beneath it. When enabled is false, null is passed to
 * AppCard in place of the click handler.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * The fixed height keeps every deal card the same size, whether its summary runs to one line or
 * two.
 */
private val DealCardHeight = 132.dp

/** 套餐列表卡:套餐名 + 价格 + 内容概括;禁用时不响应点击。 */
@Composable
fun DealCard(
    deal: DealUi,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    AppCard(
        modifier = Modifier.height(DealCardHeight),
        onClick = if (enabled) onClick else null,
    ) {
        // The row is centred vertically so the name and price line up even when their text heights
        // differ.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the name take all the width the price leaves over, so a long name is
            // cut with an ellipsis and never pushes the price off the card.
            Text(
                deal.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = inkPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            // The price has no weight, so it keeps its full width on one line; it is computed from
            // cents by Money.format.
            Text(
                Money.format(deal.priceCents),
                style = MaterialTheme.typography.titleMedium,
                color = brandPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        // Custom deals always show the pick-dishes prompt. Fixed deals show contentsText, or a
        // store-config placeholder when that text is blank or only whitespace.
        Text(
            if (deal.isCustom) "自选套餐 · 点击选菜" else (deal.contentsText.ifBlank { "套餐内容以门店配置为准" }),
            style = MaterialTheme.typography.bodySmall,
            color = inkSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
