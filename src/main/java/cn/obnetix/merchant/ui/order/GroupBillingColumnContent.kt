/*
 * Draws the billing column for one table group in Compose: a row of action buttons chosen by the
 * group's status, then optional lines for the usable deposit and the latest settlement. Every
 * state handle is owned by the caller, and button clicks only set those flags or counters, so the
 * dialogs they open are shown by whoever reads them. An "open" group gets the full action set,
 * while a closed group, or one with money already settled, gets only an invoice button.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.GroupInvoiceContextDto
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.invoice.InvoiceProfileSelection
import cn.obnetix.merchant.ui.theme.InkSecondary

/**
 * Holds only the group snapshot, the owner flag and references to caller state, so building a new
 * instance with the same handles keeps every dialog flag intact.
 */
internal class GroupBillingColumnContent(
    private val current: TableGroupDto,
    private val isOwner: Boolean,
    private val showAdd: MutableState<Boolean>,
    private val showSplit: MutableState<Boolean>,
    private val showPrimary: MutableState<Boolean>,
    private val invoiceContext: MutableState<GroupInvoiceContextDto?>,
    private val invoiceSelection: MutableState<InvoiceProfileSelection?>,
    private val notice: MutableState<String?>,
    private val invoiceFormPaidCents: MutableState<Long?>,
    private val showInvoice: MutableState<Boolean>,
    private val invoiceSession: MutableState<Int>,
    private val showCheckout: MutableState<Boolean>,
    private val settledPaidCents: MutableState<Long>,
    private val lastSettlement: MutableState<String?>,
) {
    /**
     * Invoked as content() inside a composable; reading settledPaidCents.value and
     * lastSettlement.value here makes this block recompose when those states change.
     */
    @Composable
    operator fun invoke() {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // Exact string match, so any other status value falls through to the else-if check
                // below.
                if (current.status == "open") {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedButton(onClick = { showAdd.value = true }) { Text("+ 加桌") }
                        OutlinedButton(onClick = { showSplit.value = true }) { Text("拆台") }
                        OutlinedButton(onClick = { showPrimary.value = true }) { Text("改主桌") }
                        // The weighted spacer takes the leftover width, pushing the invoice and
                        // checkout buttons to the row's far end.
                        Spacer(Modifier.weight(1f))
                        // groupBillGrossCents runs inside the click lambda, so the gross amount
                        // comes from the current snapshot at click time rather than at
                        // composition.
                        OutlinedButton(
                            onClick = {
                                openInvoiceForm(
                                    invoiceContext,
                                    invoiceSelection,
                                    notice,
                                    invoiceFormPaidCents,
                                    showInvoice,
                                    invoiceSession,
                                    groupBillGrossCents(current),
                                )
                            },
                        ) { Text("开票") }
                        Button(onClick = { showCheckout.value = true }) { Text("去结账") }
                        // Owner status only adds a text hint here and gates none of the buttons.
                        if (isOwner) {
                            Text("可折让", color = InkSecondary)
                        }
                    }
                } else if (current.status == "closed" || settledPaidCents.value > 0L) {
                    // Invoicing stays reachable once the group is closed or something has been settled.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Despite Arrangement.Start, this weighted spacer pushes the button to the
                        // right edge.
                        Spacer(Modifier.weight(1f))
                        // Bumping invoiceSession gives each opening a new value, e.g. 3 becomes 4,
                        // unlike the open branch, which goes through openInvoiceForm.
                        Button(
                            onClick = {
                                showInvoice.value = true
                                invoiceSession.value += 1
                            },
                        ) {
                            Text("发票")
                        }
                    }
                }
                // A deposit of zero or less hides this line entirely; the amount is passed to
                // Money.format in cents.
                if (current.depositAvailableCents > 0L) {
                    Text(
                        "预付订金可抵 ${Money.format(current.depositAvailableCents)}",
                        color = InkSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A null settlement text draws nothing.
                lastSettlement.value?.let {
                    Text("最近结算：$it", color = InkSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
    }
}
