/*
 * Renders the concession card of a checkout dialog, where only an owner can view and edit the
 * concession amount and pick a reason. The caller owns three MutableState holders. This composable
 * reads them to draw the card and writes them from the button, keypad and pill callbacks, so any
 * change recomposes both this card and the caller. For non-owners none of the state is read or
 * written.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.theme.InkSecondary
import cn.obnetix.merchant.ui.theme.StatusIdleFg

// 结账弹窗中的折让卡片内容：仅店主可编辑折让金额与原因
@Composable
internal fun GroupCheckoutDialogContent(
    isOwner: Boolean,
    concessionYuanDelegate: MutableState<String>,
    showConcessionKeypadDelegate: MutableState<Boolean>,
    reasonDelegate: MutableState<String>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("折让", fontWeight = FontWeight.SemiBold)
        if (isOwner) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The amount is shown as the raw string from the state with a yuan sign in front,
                // with no parsing or formatting. weight(1f) pushes the button to the row's right
                // edge.
                Text("折让金额：¥${concessionYuanDelegate.value}", modifier = Modifier.weight(1f))
                // Each press flips the keypad flag, so a second press hides the keypad again.
                Button(
                    onClick = { showConcessionKeypadDelegate.value = !showConcessionKeypadDelegate.value },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD3EDD7), contentColor = StatusIdleFg),
                    shape = RoundedCornerShape(50),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                ) {
                    Text("选择")
                }
            }
            // The keypad is composed only while the flag is true. It receives the current string
            // and writes each new value straight back into the shared state.
            if (showConcessionKeypadDelegate.value) {
                ConcessionKeypad(
                    concessionYuanDelegate.value,
                    { concessionYuanDelegate.value = it }
                )
            }
            Text("折让原因", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Selection is by string equality, so a stored reason outside these four leaves
                // every pill unselected. Each click replaces the previous choice, which makes the
                // pills single-select.
                listOf("顾客要求", "菜品问题", "服务补偿", "其他").forEach { reason ->
                    SoftPill(
                        text = reason,
                        selected = reasonDelegate.value == reason,
                        onClick = { reasonDelegate.value = reason },
                        modifier = Modifier.width(86.dp),
                        containerColor = Color(0xFFCDEBD1),
                        contentColor = StatusIdleFg,
                        selectedColor = Color(0xFFF0FAF1)
                    )
                }
            }
        } else {
            // Non-owners get only this read-only notice in place of the controls.
            Text(
                "折让仅店主可操作",
                color = InkSecondary
            )
        }
    }
}
