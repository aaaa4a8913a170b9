/*
 * Draws two pieces of the tables screen: a scrolling strip of table-group cards and a bottom bar
 * used while picking tables for a new group. Both are stateless and only forward clicks to the
 * caller. Each card reports two different ids: its primary table id when opened and its group id
 * when its actions are requested.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkSecondary

// Horizontal strip of group cards; nothing is shown when there are no groups.
@Composable
private fun GroupCardsStrip(
        cards: List<TableGroupCardUi>,
        onOpenGroup: (String) -> Unit,
        onOpenActions: (String) -> Unit,
) {
    // Returning early means an empty list takes no height, padding or scroll area.
    if (cards.isEmpty()) return
    // The horizontal scroll lets any number of cards exceed the screen width. The remembered
    // scroll state keeps the offset across recompositions.
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
    ) {
        // Opening a card hands back primaryTableId, while actions hand back groupId. Callers must
        // not treat the two callbacks' strings as the same kind of id.
        cards.forEach { card ->
            TableGroupCard(
                    card = card,
                    onOpenGroup = { onOpenGroup(card.primaryTableId) },
                    modifier = Modifier.width(280.dp).height(112.dp),
                    onOpenActions = { onOpenActions(card.groupId) },
            )
        }
    }
}

// Bottom bar shown while tables are being selected for a new group.
@Composable
private fun GroupSelectBar(
        count: Int,
        canCreate: Boolean,
        onCancel: () -> Unit,
        onCreate: () -> Unit,
) {
    HorizontalDivider()
    Surface(modifier = Modifier.fillMaxWidth(), color = cardColor) {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                    text = "已选 $count 桌",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkSecondary,
            )
            // The weighted spacer takes all free width, so the count stays at the start and both
            // buttons sit at the end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Whether creation is allowed is decided by the caller through canCreate. The count
            // shows in the label even while the button is disabled.
            Button(onClick = onCreate, enabled = canCreate) {
                Text("创建组 ($count)")
            }
        }
    }
}
