/*
 * Draws the cashier screens' left navigation column and a page skeleton that places it beside a
 * content area. RailScaffold lays out a full-screen Row of NavRail, a vertical divider and the
 * caller's content. NavRail stacks RailItem buttons, highlights the one matching the selected
 * RailEntry, and ends with a terminal caption built by terminalLabel. By default the banquet
 * callback is read from LocalBanquetEntry, so a provider higher in the tree can turn the entry on
 * without every screen passing it along.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.Terminal
import cn.obnetix.merchant.ui.theme.Dimensions
import cn.obnetix.merchant.ui.theme.cardColor

/**
 * An optional banquet callback. The default null hides the banquet entry in any RailScaffold that
 * does not pass onBanquet itself.
 */
val LocalBanquetEntry =
    compositionLocalOf<(() -> Unit)?> { null }

private val RailMenuSpacing = 16.dp

/**
 * 收银端侧边导航栏。
 */
@Composable
fun NavRail(
    session: Session?,
    terminal: Terminal?,
    selected: RailEntry = RailEntry.Tables,
    modifier: Modifier = Modifier,
    onTables: () -> Unit = {},
    onFastFood: () -> Unit = {},
    onOrders: () -> Unit = {},
    onSettings: () -> Unit = {},
    onBanquet: (() -> Unit)? = null
) {
    // The rail has the fixed railWidth. Its contentColor becomes the default colour for Text that
    // sets none, such as the emoji glyphs.
    Surface(
        modifier = modifier
            .width(Dimensions.railWidth)
            .fillMaxHeight(),
        color = cardColor,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(40.dp))

            RailItem(
                emoji = "🪑",
                label = "桌位",
                selected = selected == RailEntry.Tables,
                onClick = onTables
            )

            // 无收银权限时不显示快餐入口。
            Spacer(Modifier.height(RailMenuSpacing))
            // A null session still shows the fast food entry; only a session whose canCashier is
            // false hides it.
            if (session == null || session.canCashier) {
                RailItem(
                    emoji = "⚡",
                    label = "快餐",
                    selected = selected == RailEntry.FastFood,
                    onClick = onFastFood
                )
            }

            Spacer(Modifier.height(RailMenuSpacing))
            RailItem(
                emoji = "🧾",
                label = "订单",
                selected = selected == RailEntry.Orders,
                onClick = onOrders
            )

            // The banquet item and its spacer appear only when a callback exists. If selected is
            // Banquet but there is no callback, no item is highlighted.
            if (onBanquet != null) {
                Spacer(Modifier.height(RailMenuSpacing))
                RailItem(
                    emoji = "🎉",
                    label = "宴席",
                    selected = selected == RailEntry.Banquet,
                    onClick = onBanquet
                )
            }

            // The weighted spacer takes all leftover height. This pins settings and the terminal
            // caption to the bottom of the rail.
            Spacer(Modifier.weight(1f))

            RailItem(
                emoji = "⚙",
                label = "设置",
                selected = selected == RailEntry.Settings,
                onClick = onSettings
            )

            Spacer(Modifier.height(4.dp))
            HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
            Spacer(Modifier.height(8.dp))

            // The caption is capped at two lines with an ellipsis, so a long terminal name cannot
            // push the rail taller.
            Text(
                text = terminalLabel(terminal),
                modifier = Modifier.padding(horizontal = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * 收银端页面骨架：侧边导航栏 + 分隔线 + 自适应内容区。
 */
@Composable
fun RailScaffold(
    session: Session?,
    terminal: Terminal?,
    selected: RailEntry,
    onTables: () -> Unit,
    onOrders: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    onFastFood: () -> Unit = {},
    onBanquet: (() -> Unit)? = LocalBanquetEntry.current,
    content: @Composable (Modifier) -> Unit
) {
    // The background colour covers the whole screen, including behind the content slot.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Row(modifier = Modifier.fillMaxSize()) {
            NavRail(
                session = session,
                terminal = terminal,
                selected = selected,
                onTables = onTables,
                onFastFood = onFastFood,
                onOrders = onOrders,
                onSettings = onSettings,
                onBanquet = onBanquet
            )
            VerticalDivider()
            // The content receives Modifier.weight(1f) from the Row scope. The caller must apply
            // it to its root so the content fills the width left after the rail and divider.
            content(Modifier.weight(1f))
        }
    }
}

/**
 * Example: a null terminal gives the unregistered text, and a name of only spaces gives the
 * unnamed text. A name such as "Front 1" is returned as it is, untrimmed.
 */
internal fun terminalLabel(terminal: Terminal?): String =
    when {
        terminal == null -> "收银端未注册"
        terminal.name.isBlank() -> "未命名收银端"
        else -> terminal.name
    }

@Composable
private fun RailItem(
    emoji: String,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // A selected item gets the primary colour at 12% alpha behind it; the others are transparent.
    val background = if (selected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
    } else {
        Color.Transparent
    }
    val contentColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }

    // Each item is full width and touchTarget tall, and the whole cell is clickable, not just the
    // text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(Dimensions.touchTarget)
            .background(background)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the label uses contentColor. The emoji keeps the Surface's default content colour
        // whether or not the item is selected.
        Text(text = emoji, fontSize = 18.sp)
        Text(
            text = label,
            color = contentColor,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
