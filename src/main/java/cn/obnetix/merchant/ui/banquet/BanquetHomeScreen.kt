/*
 * Renders the banquet home screen inside the shared navigation rail. BanquetRoute collects the
 * current terminal from TerminalRepository and passes it, with the session, to RailScaffold, which
 * hands back a modifier that BanquetHomeScreen applies to its root. The screen stacks a
 * back-button header above a width-capped scrolling column: a status card, a reservation entry
 * card, and a banquet hall entry card that appears only when showBanquetHall is true. Small
 * functions derive the status texts from BanquetStatusDto, and a null status shows a single
 * loading or unavailable message instead of status rows.
 */
package cn.obnetix.merchant.ui.banquet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.R
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetStatusDto
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.theme.cardColor

@Composable
fun BanquetRoute(
    status: BanquetStatusDto?,
    session: Session?,
    terminalRepository: TerminalRepository,
    onBack: () -> Unit,
    onOpenTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenReservation: () -> Unit,
    showBanquetHall: Boolean = false,
    onOpenBanquetHall: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new terminal value recomposes the rail with it.
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    // The content lambda receives innerModifier from the scaffold; passing it on is what places
    // the screen beside the rail rather than under it.
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Banquet,
        onTables = onOpenTables,
        onOrders = onOpenOrders,
        onSettings = onOpenSettings,
        onFastFood = onOpenFastFood,
        // Already on the banquet entry, so selecting it does nothing.
        onBanquet = {},
    ) { innerModifier ->
        BanquetHomeScreen(
            status = status,
            modifier = innerModifier,
            onBack = onBack,
            onOpenReservation = onOpenReservation,
            showBanquetHall = showBanquetHall,
            onOpenBanquetHall = onOpenBanquetHall,
        )
    }
}

/**
 * Every callback defaults to a no-op, so a call that passes only status still draws all the cards,
 * but tapping them does nothing.
 */
@Composable
fun BanquetHomeScreen(
    status: BanquetStatusDto?,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onOpenReservation: () -> Unit = {},
    showBanquetHall: Boolean = false,
    onOpenBanquetHall: () -> Unit = {},
) {
    // The caller's modifier comes first, so the rail's constraints apply before fillMaxSize
    // expands within them.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Header(onBack = onBack)
            // TopCenter keeps the capped column horizontally centred; in a 1200dp wide area the
            // 760dp column leaves 220dp on each side.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Modifier order matters: widthIn before fillMaxSize caps the filled width at
                // CONTENT_MAX_WIDTH, and padding after verticalScroll puts the 24dp inside the
                // scrolled content, so it scrolls with the cards.
                Column(
                    modifier = Modifier
                        .widthIn(max = CONTENT_MAX_WIDTH)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    StatusCard(status)
                    EntryCard(
                        emoji = "🍽️",
                        title = "预订",
                        subtitle = "桌台占用 · 新建预订 · 订金收款",
                        onClick = onOpenReservation,
                    )
                    // Both BanquetRoute and this function default the flag to false, so the hall
                    // card shows only when a caller explicitly passes true.
                    if (showBanquetHall) {
                        EntryCard(
                            emoji = "🏮",
                            title = "宴会厅",
                            subtitle = "宴会厅配置 · 建宴会 · 百桌开席 · 整场结账",
                            onClick = onOpenBanquetHall,
                        )
                    }
                }
            }
        }
    }
}

private val CONTENT_MAX_WIDTH = 760.dp

@Composable
private fun Header(onBack: () -> Unit) {
    // Zero shadow elevation keeps the header flat against the content below it.
    Surface(color = cardColor, shadowElevation = 0.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_action_back), contentDescription = "返回")
            }
            // The weight takes all free width, pushing the edition label to the trailing edge.
            Text(
                text = "宴席",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "宴席版",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A null status covers both "not loaded yet" and "could not be loaded"; either way no status rows
 * are drawn.
 */
@Composable
private fun StatusCard(status: BanquetStatusDto?) {
    AppCard(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("宴席状态", style = MaterialTheme.typography.titleMedium)
        if (status == null) {
            Text(
                text = "状态获取中/暂不可用",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // The slot form of StatusRow is used here, so the value can be any composable rather
            // than a plain string.
            StatusRow("开通状态") {
                Text(
                    text = subscriptionLabel(status),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Formatting of the end date is left to banquetDateLabel, which receives
            // status.banquet.endAt unchanged.
            StatusRow(label = "到期日", value = banquetDateLabel(status.banquet.endAt))
            StatusRow(label = "当前模式", value = modeLabel(status.mode))
        }
    }
}

/**
 * Wraps a plain string in body-style Text and delegates to the slot overload, so both forms share
 * one label column.
 */
@Composable
private fun StatusRow(label: String, value: String) {
    StatusRow(label) {
        Text(text = value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun StatusRow(label: String, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed label width makes the values in every row start at the same x position; a
        // label too long for it is cut to one line with an ellipsis instead of wrapping.
        Text(
            text = label,
            modifier = Modifier.width(STATUS_LABEL_WIDTH),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
        content()
    }
}

private val STATUS_LABEL_WIDTH = 96.dp

@Composable
private fun EntryCard(
    emoji: String,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // AppCard receives onClick, so the whole card is the tap target; the trailing "进入 →" text is
    // plain text, not a separate button.
    AppCard(
        onClick = onClick,
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = emoji, fontSize = 26.sp)
            // Weighting the middle column gives it all remaining width, keeping the trailing arrow
            // text at the right edge however long the subtitle is.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = "进入 →",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Same layout as EntryCard but with no click handler and no trailing arrow, dimmed to
 * DISABLED_ALPHA, and with a fixed subtitle in place of a caller-supplied one.
 */
@Composable
private fun DisabledEntry(emoji: String, title: String) {
    AppCard(
        modifier = Modifier.alpha(DISABLED_ALPHA),
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = emoji, fontSize = 26.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "即将上线",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

private const val DISABLED_ALPHA = 0.55f

/**
 * Expired is tested before subscribed, so a status with expired = true and subscribed = true reads
 * "已过期"; only when both are false does it fall through to "未开通".
 */
internal fun subscriptionLabel(status: BanquetStatusDto): String = when {
    status.banquet.expired -> "已过期"
    status.banquet.subscribed -> "已开通"
    else -> "未开通"
}

/**
 * Uses the same precedence as subscriptionLabel, so the tone always matches the label: expired
 * gives OVERDUE, subscribed gives IDLE, and anything else gives MUTED.
 */
internal fun subscriptionTone(status: BanquetStatusDto): StatusTone = when {
    status.banquet.expired -> StatusTone.OVERDUE
    status.banquet.subscribed -> StatusTone.IDLE
    else -> StatusTone.MUTED
}

/**
 * This is an exact, case-sensitive match, so "banquet" gives the banquet-mode label, while any
 * other value, such as "BANQUET", gives the normal cashier-mode label.
 */
private fun modeLabel(mode: String): String =
    if (mode == MODE_BANQUET) "宴席模式" else "普通收银模式"

private const val MODE_BANQUET = "banquet"
