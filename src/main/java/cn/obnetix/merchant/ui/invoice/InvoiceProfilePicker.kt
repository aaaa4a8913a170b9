/*
 * Chooses a starting invoice profile for each group member and draws a scrolling row of chips for
 * picking among that member's saved profiles. invoiceMemberOptions pairs every member with
 * initialInvoiceProfile's choice. The picker only reads `selected` and reports clicks through
 * onSelect, so the caller owns the selection state.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.data.GroupInvoiceContextDto
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.ui.common.filterChipColors
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Takes the first profile flagged default, otherwise the first in list order, and null for an
 * empty list; e.g. [A, B(default), C(default)] yields B.
 */
internal fun initialInvoiceProfile(profiles: List<InvoiceProfileDto>): InvoiceProfileDto? =
    profiles.firstOrNull { it.isDefault } ?: profiles.firstOrNull()

/**
 * Gives one option per member, keeping member order.
 */
internal fun invoiceMemberOptions(context: GroupInvoiceContextDto): List<InvoiceMemberOption> =
    context.members.map { member ->
        InvoiceMemberOption(
            member = member,
            initialProfile = initialInvoiceProfile(member.profiles),
        )
    }

/**
 * Blank or whitespace-only titles get a fixed placeholder first, and the default suffix is
 * appended afterwards, so a blank default profile still shows the suffix.
 */
internal fun invoiceProfileChipLabel(profile: InvoiceProfileDto): String =
    profile.title.ifBlank { "未填写抬头" }.let { title ->
        if (profile.isDefault) "$title（默认）" else title
    }

@Composable
internal fun InvoiceProfilePicker(
    selected: InvoiceProfileDto?,
    profiles: List<InvoiceProfileDto>,
    onSelect: (InvoiceProfileDto) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    manualFields: @Composable ColumnScope.() -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "会员开票资料",
            style = MaterialTheme.typography.labelMedium,
            color = inkSecondary,
        )
        // With no profiles there is nothing to choose, so a hint text takes the place of the chip
        // row.
        if (profiles.isEmpty()) {
            Text(
                text = "该会员还没有保存开票资料，可直接手填。",
                style = MaterialTheme.typography.bodySmall,
                color = inkSecondary,
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                profiles.forEach { profile ->
                    FilterChip(
                        selected = selected?.id == profile.id,
                        onClick = remember(onSelect, profile) { { onSelect(profile) } },
                        label = { Text(invoiceProfileChipLabel(profile)) },
                        enabled = enabled,
                        colors = filterChipColors(),
                    )
                }
            }
            Text(
                text = "选中的资料会带出抬头/税号/邮箱/手机，仍可手动修改。",
                style = MaterialTheme.typography.labelSmall,
                color = inkSecondary,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Sits outside both branches, so manual fields show whether or not profiles exist.
        manualFields()
    }
}
