/*
 * Draws the queue board from a QueueBoardUiState snapshot, reading state.value on each
 * recomposition and sending taps back to the view model. A header row offers a manual refresh.
 * Optional error and notice banners come next. Then either a loading box or three equal-width
 * columns appear. Each column gets its orders, a target status string, the current actionId and a
 * callback bound to model::advance.
 */
package cn.obnetix.merchant.ui.queue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 排队三列页：待制作 / 制作中 / 可取餐 */
@Composable
internal fun QueueBoardRouteContent(
    model: QueueBoardViewModel,
    state: State<QueueBoardUiState>,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("排队取餐", style = MaterialTheme.typography.headlineSmall, color = inkPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text("页面保持常亮 · 每 10 秒刷新", style = MaterialTheme.typography.bodySmall, color = inkSecondary)
            Spacer(Modifier.width(12.dp))
            // remember(model) keeps the same lambda instance across recompositions until the model
            // changes, so the button does not receive a new onClick each time.
            OutlinedButton(onClick = remember(model) { { model.refresh() } }) { Text("刷新") }
        }
        state.value.error?.let { RetryBanner(it, remember(model) { { model.refresh() } }) }
        state.value.notice?.let { TransferNotice(it, remember(model) { model::dismissNotice }) }
        // The loading box replaces the board only when loading and empty are both true, so a
        // refresh over existing orders keeps the columns visible. return@Column ends the Column
        // content early and skips the board row.
        if (state.value.loading && state.value.empty) {
            LoadingBox()
            return@Column
        }
        Row(
            modifier = Modifier.fillMaxSize().padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The target strings move orders one step: queued to "cooking", cooking to "ready",
            // ready to "picked_up". actionId goes unchanged to every column.
            BoardColumn("待制作", state.value.queued, "开始制作", "cooking", state.value.actionId, remember(model) { model::advance }, Modifier.weight(1f))
            BoardColumn("制作中", state.value.cooking, "可取餐", "ready", state.value.actionId, remember(model) { model::advance }, Modifier.weight(1f))
            BoardColumn("可取餐", state.value.ready, "已取餐", "picked_up", state.value.actionId, remember(model) { model::advance }, Modifier.weight(1f))
        }
    }
}
