/*
 * Builds the trailing clear icon for a search text field, and only while the field holds text. The
 * lambda it returns captures the focus manager and keyboard controller read when this function
 * runs. When tapped, it empties the value and dismisses input.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

/**
 * 搜索框右侧的"清空"图标按钮。
 *
 * 行为：
 *  - 仅当 [value] 非空时返回非 null 的 trailing lambda，让调用方穿到
 *    `OutlinedTextField(value, onValueChange, leadingIcon, trailingIcon = ...)`；
 *  - 为空时返回 null，不显示 trailing 区域；
 *  - 点击语义统一：`onValueChange("")` + 清焦点（`focusManager.clearFocus()`）+
 *    收起键盘（`keyboard?.hide()`）。
 */
@Composable
fun ClearableSearchTrailingIcon(
    value: String,
    onValueChange: (String) -> Unit
): (@Composable () -> Unit)? {
    // Returning here skips the composition-local reads, and the caller gets null, so no trailing
    // slot is drawn.
    if (value.isEmpty()) return null
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    return (@Composable {
        // Keyed on the callback, focus manager and keyboard, so the same click lambda is reused
        // across recompositions until one of them changes.
        val onClick: () -> Unit = remember(onValueChange, focusManager, keyboard) {
            {
                onValueChange("")
                focusManager.clearFocus()
                // The controller may be null; in that case only the value reset and the focus
                // clearing take effect.
                keyboard?.hide()
            }
        }
        IconButton(onClick = onClick, modifier = Modifier) {
            Icon(imageVector = Icons.Filled.Clear, contentDescription = "清空")
        }
    })
}
