/*
 * Renders an owner-only settings card for this device's terminal from one SettingsUiState snapshot
 * and sends every user action out through callback lambdas. The only state the composables keep
 * themselves is the dropdown's open flag. Whether state.terminal is null decides what appears:
 * either a loading or not-registered message, or the rename field, the test-print button, the
 * printer picker and the delete button. Busy flags such as savingName, bindingPrinter and
 * deletingTerminal disable their controls and change their labels, so the caller must clear them
 * when an operation ends. Deletion takes two steps: the confirmation dialog shows only while
 * confirmingDelete is true, and it routes to onConfirmDelete or onDismissDelete.
 */
package cn.obnetix.merchant.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Settings card for this device's terminal: rename, test print, receipt printer
 * binding and delete-and-re-register. Owner-only; renders nothing for other roles.
 * Shows the delete confirmation dialog while [SettingsUiState.confirmingDelete] is set.
 */
@Composable
fun TerminalSettingsSection(
    state: SettingsUiState,
    modifier: Modifier = Modifier,
    onNameChange: (String) -> Unit = {},
    onSaveName: () -> Unit = {},
    onBindPrinter: (String) -> Unit = {},
    onTestPrint: () -> Unit = {},
    onRequestDelete: () -> Unit = {},
    onDismissDelete: () -> Unit = {},
    onConfirmDelete: () -> Unit = {},
) {
    // Returning before AppCard means non-owners get neither the card nor the delete dialog, even
    // if confirmingDelete is set.
    if (!state.isOwner) return
    // Copying the value into a local val lets it be smart-cast to non-null in the else branch,
    // where terminal.name and terminal.hasReceiptPrinter are read.
    val terminal = state.terminal
    AppCard(modifier = modifier) {
        Text("收银端", style = MaterialTheme.typography.titleMedium)
        Text(
            "本机的收银端身份决定结账票从哪台打印机出；改名、换绑、删除只有店主能做。",
            color = inkSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null terminal covers two cases, told apart by loaded: while loading the text is
        // secondary-coloured, and once loaded with no terminal the message uses the error colour.
        if (terminal == null) {
            Text(
                if (!state.loaded) {
                    "正在读取收银端…"
                } else {
                    "收银端还未注册成功（联网后会自动重试，也可以点上面的「重试」）。"
                },
                color = if (!state.loaded) inkSecondary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The field is locked while a save or a delete is in flight, so the text can't change
            // under a pending request.
            OutlinedTextField(
                value = state.terminalNameInput,
                onValueChange = onNameChange,
                label = { Text("收银端名称") },
                supportingText = {
                    Text("留空保存会回到默认名。")
                },
                singleLine = true,
                enabled = !state.savingName && !state.deletingTerminal,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Save is enabled only when the trimmed input differs from the current name. For
                // example, input "Front " against the name "Front" trims to "Front" and stays
                // disabled. An empty input still enables Save against a non-empty name, and the
                // supporting text says that restores the default name.
                Button(
                    onClick = onSaveName,
                    enabled = !state.savingName && !state.deletingTerminal &&
                        state.terminalNameInput.trim() != terminal.name,
                ) {
                    Text(if (state.savingName) "保存中…" else "保存")
                }
                // Whether the button is enabled comes entirely from state.canTestPrint;
                // testingPrint only changes the label.
                OutlinedButton(
                    onClick = onTestPrint,
                    enabled = state.canTestPrint,
                ) {
                    Text(if (state.testingPrint) "打印中…" else "测试打印")
                }
            }
            // The hint appears only while no receipt printer is bound, which nudges the user to
            // bind one before testing.
            if (!terminal.hasReceiptPrinter) {
                Text(
                    "先绑定结账票打印机再测试打印：未绑定时服务端会挑第一台启用的打印机，可能不在收银台旁边。",
                    color = inkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text("结账票打印机", style = MaterialTheme.typography.titleSmall)
            Text(
                "当前：${state.printerSummary}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // The picker reads state directly and reports a choice only through onBindPrinter.
            PrinterPicker(
                state = state,
                onBindPrinter = onBindPrinter,
            )
            Text(
                "未绑定 = 结账票回落到门店级打印机（spec §6.3）。选中一台后，本机结账票从这台出。",
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text("删除本机收银端", style = MaterialTheme.typography.titleSmall)
            Text(
                "删除后本机会立刻重新注册为一台新的收银端：名字回到默认，结账票打印机会解绑。订单与营业额不受影响。",
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The button only calls onRequestDelete; nothing is deleted until the dialog is
            // confirmed.
            TextButton(
                onClick = onRequestDelete,
                enabled = !state.deletingTerminal,
            ) {
                Text(if (state.deletingTerminal) "删除中…" else "删除并重新注册")
            }
        }
        // The error and the notice render after both branches, so they show even when terminal is
        // null, and both can appear at once.
        state.actionError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        state.successMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // The dialog sits outside AppCard but still after the owner check. Its confirm button is
    // always enabled, so whether it shows depends only on confirmingDelete.
    if (state.confirmingDelete) {
        AlertDialog(
            onDismissRequest = onDismissDelete,
            title = { Text("删除并重新注册收银端") },
            text = {
                Text(
                    "确认后立即删除服务端的本机收银端" +
                        "（名字回到默认，结账票打印机会解绑），并在原位置重新注册一台新的收银端。\n\n" +
                        "历史订单与营业额保持不变。如果只是换一台打印机，点「选择打印机」就够了，无需删除。",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = onConfirmDelete,
                ) {
                    Text("确认删除并重新注册")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = onDismissDelete,
                ) {
                    Text("取消")
                }
            },
        )
    }
}

/**
 * Dropdown that binds one of the shop's printers as this terminal's receipt printer;
 * the first row passes an empty id, which unbinds it. Status rows for loading, errors
 * and an empty list are shown disabled.
 */
@Composable
private fun PrinterPicker(
    state: SettingsUiState,
    onBindPrinter: (String) -> Unit,
) {
    // The open flag is held by remember, so it resets if the picker leaves composition. Every
    // selection closes the menu before calling the callback.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = !state.bindingPrinter && !state.deletingTerminal,
        ) {
            Text(if (state.bindingPrinter) "保存中…" else "选择打印机")
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // This row is always shown, whatever the list state, and it passes an empty id to mean
            // unbind.
            DropdownMenuItem(
                text = { Text("不绑定（结账票回落到门店级打印机）") },
                onClick = {
                    expanded = false
                    onBindPrinter("")
                },
            )
            // The when shows at most one disabled status row, in priority order: error, then not
            // loaded, then empty. An error therefore hides the loading row.
            when {
                state.printersError != null -> DropdownMenuItem(
                    text = { Text("打印机列表加载失败", color = MaterialTheme.colorScheme.error) },
                    onClick = {},
                    enabled = false,
                )
                !state.printersLoaded -> DropdownMenuItem(
                    text = { Text("加载打印机列表…") },
                    onClick = {},
                    enabled = false,
                )
                state.printers.isEmpty() -> DropdownMenuItem(
                    text = { Text("（这家门店暂无可绑定的打印机）") },
                    onClick = {},
                    enabled = false,
                )
            }
            // Printers are listed after any status row, so an error together with a non-empty list
            // shows both the error row and the selectable printers.
            state.printers.forEach { printer ->
                DropdownMenuItem(
                    text = { Text(printer.name) },
                    onClick = {
                        expanded = false
                        onBindPrinter(printer.id)
                    },
                )
            }
        }
    }
}
