/*
 * Shows the merchant terminal's sign-in screen: LoginRoute gets a LoginViewModel from the current
 * ViewModel owner, collects its state and session flows, and wires field edits and submit to it. A
 * LaunchedEffect watches the route in that state and hands control to the shell. LoginScreen is
 * stateless and draws a translucent card over a backdrop painted by loginBackdrop. The backdrop
 * stacks linear and radial gradients. cssGradientEndpoints turns CSS-style angles into start and
 * end points for the current size, and farthestCornerRadius sizes glows so they reach the farthest
 * corner.
 */
package cn.obnetix.merchant.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.ui.theme.brandPrimary
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * Opaque ARGB palette used only by loginBackdrop's gradient layers.
 */
private val LoginBaseStart = Color(0xFFFF6A00)
private val LoginBaseMid = Color(0xFFFF8C00)
private val LoginBaseEnd = Color(0xFFFF3300)
private val LoginGlow = Color(0xFFFFE600)
private val LoginGlowMid = Color(0xFFFFC800)
private val LoginRed = Color(0xFFFF2800)
private val LoginOrangeRight = Color(0xFFFF5000)

/**
 * 登录页：渐变背景 + 毛玻璃表单卡片，账号口令登录。
 */
@Composable
fun LoginRoute(
    repository: MerchantRepository,
    tokenStore: TokenStore,
    terminalStore: TerminalStore,
    /** 入局提示：登录报错为空时显示。 */
    notice: String? = null,
    onLoggedIn: (Session) -> Unit,
    /** 停泊路由（closed/seat_expired）：由壳渲染对应阻断页。 */
    onStatusRoute: (String) -> Unit,
) {
    // The factory lambda runs only when the owner has no LoginViewModel yet, so stores passed on
    // later recompositions do not replace the ones it was built with.
    val vm: LoginViewModel = viewModel { LoginViewModel(repository, tokenStore, terminalStore) }
    val state by vm.state.collectAsState()
    val session by vm.session.collectAsState()

    // 跟随状态路由：停泊页交给壳渲染；tables 时带上 session 进入主界面。
    LaunchedEffect(state.route, session) {
        // The effect is keyed on both route and session. If the route becomes "tables" before the
        // session is set, the let does nothing and the effect runs again once the session arrives.
        // Any other route value is ignored here.
        when (val route = state.route) {
            "closed", "seat_expired" -> {
                // The blocking routes are forwarded without waiting for a session, and the view
                // model is told only after the shell callback has run.
                onStatusRoute(route); vm.onRouteHandled()
            }
            "tables" -> session?.let { onLoggedIn(it); vm.onRouteHandled() }
        }
    }

    // The copy changes only what is rendered, not the view model's state. A view-model error
    // always wins over the notice.
    LoginScreen(
        state = state.copy(error = state.error ?: notice),
        onUsername = vm::onUsername,
        onPassword = vm::onPassword,
        onTogglePassword = vm::onTogglePassword,
        onSubmit = vm::submit,
    )
}

/**
 * Holds no state of its own, so fields show exactly what state carries, and every edit must
 * round-trip through the callbacks to appear.
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onTogglePassword: () -> Unit,
    onSubmit: () -> Unit,
) {
    // The backdrop is applied before padding, so it fills the whole screen, including the 24dp
    // margin around the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .loginBackdrop()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 480dp on wide screens. glassPanel comes before padding so the
        // rounded fill covers the padded area. verticalScroll comes after padding, so content
        // scrolls inside the inset and short screens can still reach the button.
        Column(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .glassPanel()
                .padding(horizontal = 28.dp, vertical = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "示例商户终端",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "请使用店主或员工账号登录",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )

            // ImeAction.Next moves focus to the password field rather than submitting.
            OutlinedTextField(
                value = state.username,
                onValueChange = onUsername,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                label = { Text("账号") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.16f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.12f),
                    cursorColor = Color.White,
                    focusedBorderColor = Color.White,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
                    focusedTrailingIconColor = Color.White,
                    unfocusedTrailingIconColor = Color.White.copy(alpha = 0.85f),
                    focusedLabelColor = Color.White,
                    unfocusedLabelColor = Color.White.copy(alpha = 0.8f),
                ),
            )
            // The keyboard Done action submits only while not loading, matching the button's
            // enabled flag so a second login cannot start mid-request.
            OutlinedTextField(
                value = state.password,
                onValueChange = onPassword,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                label = { Text("密码") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                visualTransformation = if (state.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { if (!state.loading) onSubmit() }),
                trailingIcon = {
                    TextButton(onClick = onTogglePassword) {
                        // The toggle label names the action it will perform, not the current
                        // visibility.
                        Text(text = if (state.showPassword) "隐藏" else "显示")
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color.White.copy(alpha = 0.16f),
                    unfocusedContainerColor = Color.White.copy(alpha = 0.12f),
                    cursorColor = Color.White,
                    focusedBorderColor = Color.White,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.6f),
                    focusedTrailingIconColor = Color.White,
                    unfocusedTrailingIconColor = Color.White.copy(alpha = 0.85f),
                    focusedLabelColor = Color.White,
                    unfocusedLabelColor = Color.White.copy(alpha = 0.8f),
                ),
            )

            // 登录错误或入局提示。
            state.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color(0xFFFFF1D6),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Disabled while loading. Disabled colors keep the white-on-brand look at 60% alpha.
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                enabled = !state.loading,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = brandPrimary,
                    disabledContainerColor = Color.White.copy(alpha = 0.6f),
                    disabledContentColor = brandPrimary.copy(alpha = 0.6f),
                ),
            ) {
                Text(if (state.loading) "登录中…" else "登录")
            }
        }
    }
}

/**
 * Clips first so the gradient fill gets rounded corners. The border repeats the same 24dp shape so
 * it traces the clipped edge.
 */
private fun Modifier.glassPanel(): Modifier =
    clip(RoundedCornerShape(24.dp))
        .background(
            Brush.verticalGradient(
                listOf(Color.White.copy(alpha = 0.3f), Color.White.copy(alpha = 0.14f)),
            ),
        )
        .border(1.dp, Color.White.copy(alpha = 0.45f), RoundedCornerShape(24.dp))

// 橙色底渐变叠加多层径向光晕与一道斜向高光带。
private fun Modifier.loginBackdrop(): Modifier = drawBehind {
    val width = size.width
    val height = size.height
    // Skips drawing until layout gives a nonzero size, so no gradient is built with zero length or
    // radius.
    if (width <= 0f || height <= 0f) return@drawBehind

    // For 135° on a 400×800 area, dx = dy ≈ 0.707 and length ≈ 848.5, giving start (-100, 100) and
    // end (500, 700): top-left to bottom-right.
    val (baseStart, baseEnd) = cssGradientEndpoints(135f, width, height)
    drawRect(
        brush = Brush.linearGradient(
            0f to LoginBaseStart,
            0.4f to LoginBaseMid,
            1f to LoginBaseEnd,
            start = baseStart,
            end = baseEnd,
        ),
    )
    // Each drawRect paints over the earlier ones, so this list is back-to-front. This glow is
    // centred on the bottom-right corner; its radius reaches the top-left corner, and it is fully
    // transparent at 60% of that distance.
    drawRect(
        brush = Brush.radialGradient(
            0f to LoginOrangeRight.copy(alpha = 0.9f),
            0.6f to Color.Transparent,
            center = Offset(width, height),
            radius = farthestCornerRadius(Offset(width, height), width, height),
        ),
    )
    // The radius scales with width only, so on tall portrait screens this highlight covers a
    // smaller share of the height.
    drawRect(
        brush = Brush.radialGradient(
            0f to Color.White.copy(alpha = 0.22f),
            0.55f to Color.White.copy(alpha = 0.06f),
            1f to Color.Transparent,
            center = Offset(0.32f * width, 0.3f * height),
            radius = width * 0.55f,
        ),
    )
    drawRect(
        brush = Brush.radialGradient(
            0f to Color.White.copy(alpha = 0.14f),
            1f to Color.Transparent,
            center = Offset(0.72f * width, 0.74f * height),
            radius = width * 0.45f,
        ),
    )
    // Centred on the bottom-left corner, it fades out halfway to the top-right corner.
    drawRect(
        brush = Brush.radialGradient(
            0f to LoginRed,
            0.5f to Color.Transparent,
            center = Offset(0f, height),
            radius = farthestCornerRadius(Offset(0f, height), width, height),
        ),
    )
    // Slightly right of and above centre. On 400×800 the farthest corner is bottom-left, at
    // hypot(220, 440) ≈ 491.9.
    val glowCenter = Offset(0.55f * width, 0.45f * height)
    drawRect(
        brush = Brush.radialGradient(
            0f to LoginGlow.copy(alpha = 0.9f),
            0.25f to LoginGlowMid.copy(alpha = 0.4f),
            0.55f to Color.Transparent,
            center = glowCenter,
            radius = farthestCornerRadius(glowCenter, width, height),
        ),
    )
    // At 115° the line runs mostly rightward with a slight downward slope (dx ≈ 0.906, dy ≈
    // 0.423). The faint band peaks at 45% of it, with clear stretches before 20% and after 60%.
    val (bandStart, bandEnd) = cssGradientEndpoints(115f, width, height)
    drawRect(
        brush = Brush.linearGradient(
            0f to Color.Transparent,
            0.2f to Color.Transparent,
            0.4f to Color.White.copy(alpha = 0.05f),
            0.45f to Color.White.copy(alpha = 0.1f),
            0.6f to Color.Transparent,
            1f to Color.Transparent,
            start = bandStart,
            end = bandEnd,
        ),
    )
}

/** 按 CSS linear-gradient 的角度语义求渐变线的起止点（0° 朝上，顺时针）。 */
private fun cssGradientEndpoints(angleDegrees: Float, width: Float, height: Float): Pair<Offset, Offset> {
    // Angle 0° points up and angles increase clockwise. Screen y grows downward, which is why dy
    // negates the cosine.
    val radians = Math.toRadians(angleDegrees.toDouble())
    val dx = sin(radians).toFloat()
    val dy = -cos(radians).toFloat()
    // Projects the box onto the direction, giving CSS's gradient-line length, so the 0 and 1 stops
    // land exactly on opposite corners. At 90° this is just the width, running from left-middle to
    // right-middle.
    val length = abs(width * dx) + abs(height * dy)
    val center = Offset(width / 2f, height / 2f)
    val half = Offset(dx, dy) * (length / 2f)
    // Endpoints may fall outside the drawn area for diagonal angles; the linear gradient still
    // covers the whole rect.
    return (center - half) to (center + half)
}

/** 中心点到最远角的距离，用作径向渐变半径。 */
private fun farthestCornerRadius(center: Offset, width: Float, height: Float): Float {
    // The distances to each edge are measured from the centre, which may sit on an edge, giving a
    // zero distance. Of the four corner hypotenuses the largest wins, so the gradient's last stop
    // reaches every pixel. For centre (0, h) that is hypot(w, h), the top-right corner.
    val left = center.x
    val right = width - center.x
    val top = center.y
    val bottom = height - center.y
    return max(
        max(hypot(left, top), hypot(right, top)),
        max(hypot(left, bottom), hypot(right, bottom)),
    )
}
