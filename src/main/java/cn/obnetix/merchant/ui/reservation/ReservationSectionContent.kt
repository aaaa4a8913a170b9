/*
 * Renders the member-linking part of the reservation form as a block that is invoked inside a
 * Column: a phone field with a search button, an optional error line, then either the linked
 * member or a list of search results to pick from. It keeps no state of its own. Everything it
 * shows comes from the ReservationUiState and ReservationDraft it is given, and every user action
 * goes out through the constructor callbacks. A member counts as linked only when draft.memberId
 * is non-null.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 创建预订页 · 会员搜索关联。 */
internal class ReservationSectionContent(
    private val state: ReservationUiState,
    private val draft: ReservationDraft,
    private val onMemberQuery: (String) -> Unit,
    private val onSearchMember: () -> Unit,
    private val onClearMember: () -> Unit,
    private val onSelectMember: (MemberLookupItemDto) -> Unit,
) {
    /**
     * Declaring it as an operator extension on ColumnScope lets the caller write content()
     * directly inside a Column, so the row, error and results below stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field displays state.memberQuery instead of holding local text, so typed
            // characters appear only after the caller updates the state through onMemberQuery. The
            // number keyboard is a hint and does not reject other characters.
            OutlinedTextField(
                value = state.memberQuery,
                onValueChange = onMemberQuery,
                modifier = Modifier.width(220.dp),
                enabled = !state.busy,
                label = { Text("会员手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The button is disabled while a search is running or the form is busy, which keeps a
            // second search from starting mid-request. Its label also changes to show progress.
            Button(
                onClick = onSearchMember,
                enabled = !state.memberSearching && !state.busy,
            ) {
                Text(if (state.memberSearching) "搜索中" else "搜索")
            }
            // The linked marker and the clear action appear only after a member has been chosen.
            if (draft.memberId != null) {
                Text(
                    text = "已关联会员",
                    color = inkSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                TextButton(onClick = onClearMember) { Text("清除") }
            }
        }

        // The error line shows only when memberError is non-null, and it sits alongside any
        // results rather than replacing them.
        state.memberError?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        if (draft.memberId != null) {
            // The linked member is looked up in the current results to show their name and masked
            // phone. If a later search no longer contains that member, the raw memberId is shown
            // instead.
            val linked = state.memberResults.find { it.memberId == draft.memberId }
            Text(
                text = linked?.let { "${it.name} · ${it.phoneMasked}" } ?: draft.memberId.orEmpty(),
                color = inkPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // With no member linked, each result becomes a full-width tappable row, and taps are
            // ignored while the form is busy. An empty result list draws nothing here.
            state.memberResults.forEach { member ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !state.busy) { onSelectMember(member) }
                            .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to a generic member label so the row never shows
                        // empty.
                        Text(member.name.ifBlank { "会员" }, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = "${member.phoneMasked} · ${member.levelName}",
                            color = inkSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        "选择",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}
