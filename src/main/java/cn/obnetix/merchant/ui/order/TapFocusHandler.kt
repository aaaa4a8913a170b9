/*
 * Makes any tap inside the pointer input area request focus through the given FocusRequester.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapToFocus(focusRequester: FocusRequester) {
    // 点击时重新请求焦点。
    detectTapGestures(onTap = { focusRequester.requestFocus() })
}
