/*
 * Shows a full-page notice that the store is in banquet mode, offering retry and logout as the two
 * actions.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.runtime.Composable

@Composable
fun BanquetModeScreen(onRetry: () -> Unit, onLogout: () -> Unit) =
    StatusPage(
        title = "门店已启用宴席模式",
        message = "请改用宴席版 APP 收银。普通版在宴席模式下不可用。",
        hint = "切回普通模式后点击「重试」；如需换账号请退出登录。",
        onRetry = onRetry, onLogout = onLogout,
    )
