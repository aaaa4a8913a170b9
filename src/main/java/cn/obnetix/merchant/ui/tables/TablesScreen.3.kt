/*
 * Renders the header bar of the tables screen: a title, an optional subtitle built by
 * tablesSubtitle from the shop and cashier names, a tappable count for each TableFilter, and
 * action controls on the right. All values come from CashierUiState and the session, and every
 * user action goes out through a callback, so the header keeps no state of its own. Group-select
 * mode hides the banquet pills and view-mode chips, which leaves only refresh.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.TableFilter
import cn.obnetix.merchant.ui.cashier.TableViewMode
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusIdleFg

/**
 * onOpenBanquetHall defaults to a no-op, so a caller that omits it while banquetEnabled is true
 * still shows that pill, but tapping it does nothing.
 */
@Composable
private fun TablesHeader(
    state: CashierUiState,
    shopName: String,
    session: Session?,
    onRefresh: () -> Unit,
    onViewMode: (TableViewMode) -> Unit,
    onFilter: (TableFilter) -> Unit,
    banquetEnabled: Boolean,
    onOpenBanquetHall: () -> Unit = {},
    onEnterGroupSelect: () -> Unit,
) {
    Surface(color = cardColor, shadowElevation = 0.dp) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the trailing controls leave over, so
            // a long subtitle is ellipsized instead of pushing the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text("桌台", color = inkPrimary, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall)
                val subtitle = tablesSubtitle(shopName, session?.name)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The separator is drawn only when there is a subtitle, so when both names are
                    // blank the filter counts start at the row's left edge.
                    if (subtitle.isNotEmpty()) {
                        Text(subtitle, color = inkSecondary, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                        Text("  |  ", color = Color(0xFFBDBDBD),
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // Shows one label per filter, in enum declaration order, with the active
                    // filter tinted in the brand colour. Tapping a label reports it even if it is
                    // already selected.
                    TableFilter.entries.forEach { f ->
                        val n = state.countOf(f)
                        Text(
                            "${f.label} $n",
                            color = if (state.filter == f) brandPrimary else statusIdleFg,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .clickable { onFilter(f) }
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // Both pills need banquet support and no group-select mode. Once the first pill starts
            // group selection, it and the banquet pill disappear.
            if (banquetEnabled && !state.groupSelectMode) {
                TablePill("联台", false, onEnterGroupSelect, primary = true, modifier = Modifier.width(78.dp), centerLabel = true)
                Spacer(Modifier.width(6.dp))
                TablePill("宴会厅", false, onOpenBanquetHall, primary = true, modifier = Modifier.width(78.dp), centerLabel = true)
                Spacer(Modifier.width(8.dp))
            }
            if (!state.groupSelectMode) {
                TableViewMode.entries.forEach { m ->
                    ViewModeChip(m.label, state.viewMode == m) { onViewMode(m) }
                    Spacer(Modifier.width(6.dp))
                }
            }
            // The refresh button is disabled while state.loading is true, so it cannot start
            // another reload until the current one finishes.
            IconButton(onClick = onRefresh, enabled = !state.loading) { Icon(Icons.Outlined.Refresh, "刷新") }
        }
    }
}

/**
 * Trims both names, drops any that are blank or null, and joins the rest with " · ". For example,
 * ("  Main ", null) gives "门店：Main", and ("", "  ") gives an empty string, which hides the
 * subtitle and its separator in the header.
 */
fun tablesSubtitle(shopName: String, cashierName: String?): String {
    return buildList {
        shopName.trim().ifEmpty { null }?.let { add("门店：$it") }
        cashierName?.trim()?.ifEmpty { null }?.let { add("收银员：$it") }
    }.joinToString(" · ")
}
