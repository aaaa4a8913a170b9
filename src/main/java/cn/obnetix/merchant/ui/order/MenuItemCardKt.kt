/*
 * Turns a cashier menu item into display data for an order card, then renders that card in
 * Compose. toCardUi derives the price text, the full image URL, the sold-out flag and a
 * non-negative picked count. MenuItemCard reads only that MenuItemCardUi plus its callbacks. It
 * attaches gestures according to the enabled and sold-out state, then stacks a 4:3 image area
 * (with overlay, count badge and optional more button) above the name and price.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.dishImageUrl
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.AsyncDishImage
import cn.obnetix.merchant.ui.theme.BrandPrimary
import cn.obnetix.merchant.ui.theme.CardColor
import cn.obnetix.merchant.ui.theme.InkPrimary
import cn.obnetix.merchant.ui.theme.InkSecondary

/**
 * 点菜菜品卡：
 * - 商品图占满卡片宽度并裁圆角；
 * - 右上角角标显示已点数量；
 * - 右下角为更多按钮；
 * - 底部为名称和价格。
 */

private val MenuImageShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)

/**
 * Builds the card model from a menu item, the image base URL and how many of this item are already
 * picked. soldOut is the inverse of available, and pickedCount is clamped, so a count of -2
 * becomes 0 and the badge stays hidden.
 */
internal fun MenuItemUi.toCardUi(baseUrl: String, pickedCount: Int): MenuItemCardUi =
    MenuItemCardUi(
        name = name,
        priceText = priceText(priceCents, unit),
        imageUrl = dishImageUrl(baseUrl, imageUrl),
        soldOut = !available,
        pickedCount = pickedCount.coerceAtLeast(0),
    )

/**
 * Formats the price through Money.format and appends the unit after " / " only when the unit still
 * has text after trimming. A unit of "  碗 " yields the price followed by " / 碗", while a blank
 * unit yields the price alone.
 */
private fun priceText(priceCents: Long, unit: String): String =
    buildString {
        append(Money.format(priceCents))
        val cleanUnit = unit.trim()
        if (cleanUnit.isNotEmpty()) append(" / ").append(cleanUnit)
    }

/**
 * Draws one menu card. When enabled is false, no gesture is attached and the more button is
 * disabled; passing null for onMore removes that button entirely.
 */
@Composable
fun MenuItemCard(
    card: MenuItemCardUi,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    soldOutLabel: String = "售罄",
    onMore: (() -> Unit)? = null,
) {
    // Normal taps and long presses apply only to an item that is enabled and not sold out.
    val clickable = enabled && !card.soldOut
    // The pointerInput block below is keyed on Unit, so it is not restarted on recomposition. It
    // reads the latest long-click lambda through this state instead of keeping the one it first
    // captured.
    val currentLongClick by rememberUpdatedState(onLongClick)
    val gestureModifier =
        when {
            // Gestures are chained onto the caller's modifier, and the result is passed to the
            // card in its place, so the caller's modifiers still apply.
            clickable -> modifier.combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            // 售罄卡不可点选，但仍需响应长按，因此只用 pointerInput 检测长按。
            enabled && card.soldOut -> modifier.pointerInput(Unit) {
                detectTapGestures(onLongPress = { currentLongClick() })
            }
            else -> modifier
        }

    // Zero padding and zero spacing let the image run edge to edge against the top of the card.
    AppCard(
        modifier = gestureModifier,
        contentPadding = PaddingValues(0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The image area keeps a 4:3 ratio at full card width and clips only its top corners,
        // matching the card's rounded top.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(MenuImageShape),
        ) {
            AsyncDishImage(
                imageUrl = card.imageUrl,
                modifier = Modifier.fillMaxSize(),
                shape = MenuImageShape,
            )

            // A sold-out item gets a translucent overlay in the card color covering the whole
            // image, with the label centered on it.
            if (card.soldOut) {
                Box(
                    modifier =
                        Modifier
                            .matchParentSize()
                            .background(CardColor.copy(alpha = 0.72f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank soldOutLabel falls back to the default label, so the overlay never
                    // appears without text.
                    Text(
                        text = soldOutLabel.ifBlank { "售罄" },
                        color = InkSecondary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }

            // The badge appears only for a positive count and carries a content description, so
            // screen readers announce the count.
            if (card.pickedCount > 0) {
                Surface(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp)
                            .semantics { contentDescription = "已点 ${card.pickedCount} 件" },
                    shape = CircleShape,
                    color = BrandPrimary,
                    contentColor = Color.White,
                ) {
                    Text(
                        text = card.pickedCount.toString(),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }

            if (onMore != null) {
                // The click is guarded by enabled as well, so onMore runs only on an enabled card.
                Surface(
                    onClick = { if (enabled) onMore() },
                    modifier =
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .size(32.dp)
                            .semantics { contentDescription = "菜品操作：${card.name}" },
                    enabled = enabled,
                    shape = CircleShape,
                    color = CardColor.copy(alpha = 0.92f),
                    contentColor = InkSecondary,
                    shadowElevation = 0.dp,
                ) {
                }
            }
        }

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The name wraps to at most two lines and is then ellipsized. On sold-out items, both
            // the name and the price are dimmed to the secondary ink color.
            Text(
                text = card.name,
                color = if (card.soldOut) InkSecondary else InkPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text(
                text = card.priceText,
                color = if (card.soldOut) InkSecondary else BrandPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
