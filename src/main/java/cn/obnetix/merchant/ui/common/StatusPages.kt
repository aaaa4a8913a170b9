/*
 * Shows the full-screen startup status pages that block the cashier until the store or session is
 * usable. Each wrapper screen fixes a title, a message and a hint, then passes its retry and
 * logout callbacks straight to StatusPage, which draws one centered card. The closed-store and
 * expired-seat screens look up their message in ErrorMapper, while the network screen takes its
 * message from the caller. None of these composables hold state, so the caller chooses which
 * screen to show and what retry and logout do.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

// 门店打烊（40302）——引导营业后重试；logout 给兜底退出。
@Composable
fun StoreClosedScreen(
    onRetry: () -> Unit,
    onLogout: () -> Unit
) {
    // The message comes from ErrorMapper by error code, with an empty second argument passed as
    // is; only the title and hint are literals here.
    StatusPage(
        title = "门店已打烊",
        message = ErrorMapper.toUserMessage(ApiCode.STORE_CLOSED, ""),
        hint = "营业后点击「重试」继续；如需换账号请退出登录。",
        onRetry = onRetry,
        onLogout = onLogout
    )
}

// 席位过期（40301）——引导在小程序续费；同样给 retry / logout 兜底。
@Composable
fun SeatExpiredScreen(
    onRetry: () -> Unit,
    onLogout: () -> Unit
) {
    StatusPage(
        title = "订阅已到期",
        message = ErrorMapper.toUserMessage(40301, ""),
        hint = "续费请在小程序完成，续费后点击「重试」继续；如需换账号请退出登录。",
        onRetry = onRetry,
        onLogout = onLogout
    )
}

// 启动加载中（复用 LoadingBox）。
@Composable
fun StartupLoading() {
    // Offers no retry or logout, because it only shows LoadingBox.
    LoadingBox()
}

// 启动网络异常 / 服务端其它错误：只给重试或登出。
@Composable
fun StartupRetryScreen(
    message: String,
    onRetry: () -> Unit,
    onLogout: () -> Unit
) {
    // The caller supplies the message, so this one layout serves any startup failure text.
    StatusPage(
        title = "网络异常",
        message = message,
        hint = "收银端需要连上门店服务器才能收银。检查网络后点击「重试」。",
        onRetry = onRetry,
        onLogout = onLogout
    )
}

// 状态页共用版式：整页居中卡片。
@Composable
fun StatusPage(
    title: String,
    message: String,
    hint: String,
    onRetry: () -> Unit,
    onLogout: () -> Unit
) {
    // Fills the screen, paints bgColor and pads 24dp so the card keeps clear of the screen edges,
    // then centers the card both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The card is at most 480dp wide but can shrink on narrow screens.
        AppCard(
            modifier = Modifier.widthIn(max = 480.dp),
            contentPadding = PaddingValues(32.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = inkPrimary,
                    textAlign = TextAlign.Center
                )
                // The message sits 12dp below the title. It and the hint are centered so wrapped
                // lines stay aligned under the title.
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = inkSecondary,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = hint,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkSecondary,
                    textAlign = TextAlign.Center
                )
                // The buttons sit 24dp below the hint, with a 12dp gap between them.
                Row(
                    modifier = Modifier.padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Retry is the filled main action and logout is a plain text button for
                    // fallback. Each tap calls its callback directly, with no debounce here.
                    Button(onClick = onRetry) {
                        Text("重试")
                    }
                    TextButton(onClick = onLogout) {
                        Text("退出登录")
                    }
                }
            }
        }
    }
}
