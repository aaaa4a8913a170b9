/*
 * The frame shared by the pages reached from the settings cards (shop info, shift, subscription,
 * profile, tutorial): a flat header with a back arrow and the page title above a width-capped
 * scrolling column, laid out like SettingsScreen. SettingsSubRoute puts that page inside the rail
 * with the Settings entry active and, while the page is shown, registers the page's reload as the
 * network banner's retry. SettingsInfoRow is one label/value line of a read-only card.
 */
package cn.obnetix.merchant.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 设置子页的路由骨架：侧边栏（设置高亮）+ [SettingsSubPage]；页面显示期间把 [onRetry] 挂为网络重试。 */
@Composable
internal fun SettingsSubRoute(
    title: String,
    session: Session?,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The current terminal is read as state that collects only while the lifecycle is at least
    // started, and is handed to the rail.
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    // A plain object remembered once for each SettingsSubRoute in composition; its identity is the
    // key under which this page's retry is set and later cleared.
    val owner = remember { Any() }
    // Keyed on owner, which never changes, so the retry is set once when the page enters
    // composition and cleared once when it leaves.
    DisposableEffect(owner) {
        networkStatus.setRetry(owner, onRetry)
        onDispose { networkStatus.clearRetry(owner) }
    }
    // Settings stays highlighted in the rail; the modifier RailScaffold passes to its content
    // becomes the page's outer modifier, and the page fills that area.
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Settings,
        onTables = onBackToTables,
        onOrders = onOpenOrders,
        onSettings = onOpenSettings,
        onFastFood = onOpenFastFood,
    ) { modifier ->
        SettingsSubPage(title = title, onBack = onBack, modifier = modifier, content = content)
    }
}

/** 设置子页：返回 + 标题的顶栏，下面是限宽居中、可滚动的内容列。 */
@Composable
internal fun SettingsSubPage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The page background fills the given area, and the header and scroll column below sit on it.
    Surface(modifier = modifier.fillMaxSize(), color = bgColor) {
        Column(Modifier.fillMaxSize()) {
            // Only the header strip takes the card colour, which sets it off from the page
            // background.
            Surface(color = cardColor) {
                // Start padding is 4dp against 16dp at the end, keeping the back button close to
                // the left edge.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        // The auto-mirrored arrow flips in right-to-left layouts; 返回 is the text
                        // accessibility services read for the button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                    Text(
                        text = title,
                        color = inkPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Fills the space under the header; TopCenter keeps the width-capped column centred
            // and at the top on screens wider than 760dp.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // Modifier order matters: the scroll sits outside the 24dp padding, so the padding
                // scrolls with the content, and fillMaxHeight makes the scrollable area span the
                // full height under the header; cards are set 16dp apart.
                Column(
                    modifier = Modifier
                        .widthIn(max = 760.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = content,
                )
            }
        }
    }
}

/** 只读卡片里的一行：定宽标签 + 值。 */
@Composable
internal fun SettingsInfoRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label is fixed at 112dp so that values start at the same x in every row; a longer
        // label wraps within that width.
        Text(label, modifier = Modifier.width(112.dp), color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        // The value takes the width left after the label.
        Text(value, color = inkPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
