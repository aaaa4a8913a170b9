/*
 * Renders the body of a card for one settled banquet history entry: a title row, summary lines and
 * a row of four actions. The instance holds its entry plus MutableState holders passed in by the
 * caller. The member and invoice buttons only write to those holders, marking this entry as the
 * target and resetting the input fields. The confirm and return buttons launch a coroutine in the
 * given scope that calls the repository. Either way, the outcome is written to the shared notice
 * holder.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card body for a settled banquet order: summary lines plus actions for
 * linking a member, entering invoice details and confirming or returning the settlement.
 */
class BanquetOrderCardContent(
    private val dto: BanquetHistoryDto,
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val memberTarget: MutableState<BanquetHistoryDto?>,
    private val memberPhone: MutableState<String>,
    private val memberCandidates: MutableState<List<MemberLookupItemDto>>,
    private val invoiceTarget: MutableState<BanquetHistoryDto?>,
    private val invoiceTitle: MutableState<String>,
    private val invoiceTaxNo: MutableState<String>,
    private val invoiceType: MutableState<String>,
    private val notice: MutableState<String>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function from inside a
     * column scope.
     */
    @Composable
    operator fun invoke(
        appCardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.Companion.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dto.name,
                    color = inkPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    "已结账",
                    color = inkSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // take(10) keeps at most the first ten characters of eventDate, so a longer timestamp
            // is cut to its date part and a shorter string is shown whole. Any mealSession other
            // than exactly "lunch", including an empty one, gets the evening label.
            Text(
                "${dto.hallName} · ${dto.eventDate.take(10)} · ${if (dto.mealSession == "lunch") "午市" else "晚市"} · ${dto.tableCount} 桌",
                color = inkSecondary,
            )
            // The received figure adds the applied deposit to the paid amount. For example, 80000
            // paid plus 20000 deposit passes 100000 cents to Money.format.
            Text(
                "宴会金额 ${Money.format(dto.grossCents)} · 实收 ${Money.format(dto.paidCents + dto.depositAppliedCents)}",
                color = inkSecondary,
            )
            // The member line is shown only when memberName has a non-whitespace character.
            if (dto.memberName.isNotBlank()) {
                Text(
                    "会员：${dto.memberName}",
                    color = inkSecondary,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clears the phone and the candidate list along with setting the target, so a
                // lookup from an earlier entry is not carried over to this one.
                TextButton(
                    onClick = {
                        memberTarget.value = dto
                        memberPhone.value = ""
                        memberCandidates.value = emptyList()
                    },
                ) {
                    Text("关联会员")
                }
                // Resets both text fields and sets the invoice type back to "plain" each time the
                // button is pressed.
                TextButton(
                    onClick = {
                        invoiceTarget.value = dto
                        invoiceTitle.value = ""
                        invoiceTaxNo.value = ""
                        invoiceType.value = "plain"
                    },
                ) {
                    Text("开票抬头")
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            // runCatching turns a thrown error into a notice. When the error has
                            // no message, a fixed fallback text is shown instead.
                            runCatching { repository.confirmSettlement(dto.orderId, "已核实金额，确认结账") }
                                .onSuccess { notice.value = "结账确认已记录。" }
                                .onFailure { notice.value = it.message ?: "操作失败" }
                        }
                    },
                ) {
                    Text("确认结账")
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            // Uses the same pattern as the confirm action, but calls
                            // cancelSettlement with its own fixed reason string.
                            runCatching { repository.cancelSettlement(dto.orderId, "金额需再核对") }
                                .onSuccess { notice.value = "已退回欠下阶段。" }
                                .onFailure { notice.value = it.message ?: "操作失败" }
                        }
                    },
                ) {
                    Text("退回欠下")
                }
            }
        }
    }
}
