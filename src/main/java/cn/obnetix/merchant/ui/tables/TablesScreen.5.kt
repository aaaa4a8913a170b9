/*
 * Renders the tables screen's top strip, which lays out banquet event cards and table group cards
 * side by side in one scrolling row. Each card gets click lambdas that forward its own ids to the
 * caller's callbacks, so the strip holds no state apart from the scroll position.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.BanquetEventDto

// TopCardsStrip: a horizontally scrolling row of banquet event cards and table
// group cards, each wired to its open, filter, start or actions callback.

@Composable
private fun TopCardsStrip(
    events: List<BanquetEventDto>,
    cards: List<TableGroupCardUi>,
    onOpenEvent: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    onOpenActions: (String) -> Unit,
    onFilterEvent: (eventId: String, eventName: String) -> Unit,
    onStartEvent: (String) -> Unit,
) {
    // With both lists empty nothing is emitted, so no empty padded row takes up space.
    if (events.isEmpty() && cards.isEmpty()) return
    // The remembered scroll state keeps the strip's scroll position across recompositions.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // All event cards come before any group card.
        events.forEach { ev ->
            val open = remember(onOpenEvent, ev) { { onOpenEvent(ev.id) } }
            // Each remember is keyed on the callback and the item, so a new lambda is made only
            // when either of them changes.
            val filter = remember(onFilterEvent, ev) { { onFilterEvent(ev.id, ev.name) } }
            val start = remember(onStartEvent, ev) { { onStartEvent(ev.id) } }
            BanquetEventCard(ev, open, Modifier.width(280.dp).height(112.dp), filter, start)
        }
        cards.forEach { card ->
            val open = remember(onOpenGroup, card) { { onOpenGroup(card.primaryTableId) } }
            // Opening a group passes its primaryTableId, while the actions callback gets its
            // groupId.
            val act = remember(onOpenActions, card) { { onOpenActions(card.groupId) } }
            // Group cards share the 280 by 112 dp size of the event cards.
            TableGroupCard(card, open, Modifier.width(280.dp).height(112.dp), act)
        }
    }
}
