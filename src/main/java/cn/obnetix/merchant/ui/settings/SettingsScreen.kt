/*
 * Shows the settings page and connects it to its view model and navigation. SettingsRoute creates
 * a SettingsViewModel, collects its state and the current terminal while the lifecycle is active,
 * and registers a network retry for store owners only. It then wraps the stateless SettingsScreen
 * in RailScaffold with the Settings entry active. State flows down into SettingsScreen and its
 * sections. Taps flow back out through method references to the view model, or through the
 * navigation lambdas handed in by the caller.
 */
package cn.obnetix.merchant.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.config.shift.shiftEntryVisible
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

@Composable
fun SettingsRoute(
    session: Session?,
    merchant: MerchantRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onOpenTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenShopInfo: () -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenBanquetHall: () -> Unit,
    showBanquetHall: Boolean,
    onOpenShift: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenProfile: () -> Unit,
    onLogout: () -> Unit,
) {
    // The initializer runs only when the current ViewModelStoreOwner has no SettingsViewModel yet,
    // so an existing instance keeps the session and repositories it was first built with.
    val viewModel: SettingsViewModel = viewModel(initializer = { SettingsViewModel(session, merchant, terminalRepository) })
    // Collection pauses while the lifecycle is below STARTED, so the screen does not receive
    // updates while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The terminal comes straight from the repository rather than from the view model, and only
    // the rail scaffold uses it.
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    // 仅店主时挂网络重试（刷新设置数据）。
    val owner = remember { Any() }
    val isOwner = state.isOwner
    // isOwner is an effect key, so a role change disposes the old effect and runs a new one. For
    // example, when isOwner goes from false to true, onDispose clears the retry and the body then
    // registers one that calls refresh. When the screen leaves composition, the retry is cleared
    // as well.
    DisposableEffect(owner, isOwner) {
        if (state.isOwner) networkStatus.setRetry(owner) { viewModel.refresh() } else networkStatus.clearRetry(owner)
        onDispose { networkStatus.clearRetry(owner) }
    }
    // RailScaffold passes a modifier into the content lambda, and SettingsScreen applies it to its
    // root Surface.
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Settings,
        onTables = onOpenTables,
        onOrders = onOpenOrders,
        onSettings = {}, // 已在设置，不回调
        onFastFood = onOpenFastFood,
    ) { modifier ->
        SettingsScreen(
            state = state,
            session = session,
            modifier = modifier,
            onRefresh = viewModel::refresh,
            onTerminalNameChange = viewModel::onTerminalNameChange,
            onSaveTerminalName = viewModel::saveTerminalName,
            onBindReceiptPrinter = viewModel::bindReceiptPrinter,
            onTestPrint = viewModel::testPrint,
            onRequestDelete = viewModel::requestDeleteTerminal,
            onDismissDelete = viewModel::dismissDeleteTerminal,
            onConfirmDelete = viewModel::confirmDeleteTerminal,
            onOpenShopInfo = onOpenShopInfo,
            onOpenTutorial = onOpenTutorial,
            onOpenBanquetHall = onOpenBanquetHall,
            showBanquetHall = showBanquetHall,
            onOpenShift = onOpenShift,
            onOpenSubscription = onOpenSubscription,
            onOpenProfile = onOpenProfile,
            onLogout = onLogout,
        )
    }
}

/**
 * Every action defaults to a no-op, so a caller can pass only state and session; any action it
 * leaves out does nothing when tapped.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    session: Session?,
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = {},
    onTerminalNameChange: (String) -> Unit = {},
    onSaveTerminalName: () -> Unit = {},
    onBindReceiptPrinter: (String) -> Unit = {},
    onTestPrint: () -> Unit = {},
    onRequestDelete: () -> Unit = {},
    onDismissDelete: () -> Unit = {},
    onConfirmDelete: () -> Unit = {},
    onOpenShopInfo: () -> Unit = {},
    onOpenTutorial: () -> Unit = {},
    onOpenBanquetHall: () -> Unit = {},
    showBanquetHall: Boolean = false,
    onOpenShift: () -> Unit = {},
    onOpenSubscription: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onLogout: () -> Unit = {},
) {
    Surface(modifier = modifier.fillMaxSize(), color = bgColor) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The column is capped at 760dp, and the TopCenter box centres it on wide screens.
            // Padding comes after verticalScroll, so the 24dp inset scrolls along with the content
            // instead of staying fixed.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 760.dp)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "设置",
                        modifier = Modifier.weight(1f),
                        color = inkPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // The progress bar is added above the sections rather than replacing them, so the
                // existing values stay visible while a load is in progress.
                if (state.refreshing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // A non-null loadError shows a banner whose retry action calls onRefresh, the same
                // refresh that the owner's network retry triggers.
                state.loadError?.let { RetryBanner(it, onRefresh) }

                // This section receives the whole state plus the terminal name, printer and delete
                // callbacks. Request, dismiss and confirm for deletion are passed through as three
                // separate actions.
                TerminalSettingsSection(
                    state = state,
                    onNameChange = onTerminalNameChange,
                    onSaveName = onSaveTerminalName,
                    onBindPrinter = onBindReceiptPrinter,
                    onTestPrint = onTestPrint,
                    onRequestDelete = onRequestDelete,
                    onDismissDelete = onDismissDelete,
                    onConfirmDelete = onConfirmDelete,
                )

                // The account section reads the user's name from session and the role text from
                // state.
                AccountSection(session = session, state = state, onLogout = onLogout)

                SettingsEntryCard(title = "使用教程", hint = "开台点餐、桌台操作、快餐与收款的使用说明", onClick = onOpenTutorial)
                SettingsEntryCard(title = "店铺信息", hint = "查看店铺资料与营业状态（只读）", onClick = onOpenShopInfo)
                if (showBanquetHall) {
                    SettingsEntryCard(title = "宴会厅", hint = "建厅、加区域并分配空闲桌（仅店主）", onClick = onOpenBanquetHall)
                }
                // Whether the shift card appears is decided by shiftEntryVisible from the session
                // alone, not from SettingsUiState.
                if (shiftEntryVisible(session)) {
                    SettingsEntryCard(title = "交班", hint = "查看本班汇总并交班（仅员工）", onClick = onOpenShift)
                }
                SettingsEntryCard(title = "订阅", hint = "查看套餐、到期日与状态（只读）", onClick = onOpenSubscription)
                SettingsEntryCard(title = "个人资料", hint = "查看本账号资料、修改昵称与登录密码", onClick = onOpenProfile)

                // 低对比度版本标识。
                Text(
                    text = "版本 v1.2.81",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Renders one navigation card: the whole card is the click target, the weighted text column fills
 * the remaining width, and the chevron sits at the right edge.
 */
@Composable
private fun SettingsEntryCard(title: String, hint: String, onClick: () -> Unit) {
    // 整卡可点的入口卡。
    AppCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = inkPrimary)
                Text(text = hint, style = MaterialTheme.typography.bodySmall, color = inkSecondary)
            }
            Text("›", color = inkSecondary, style = MaterialTheme.typography.titleLarge)
        }
    }
}

// 当前用户 + 角色 + 退出登录。
@Composable
private fun AccountSection(session: Session?, state: SettingsUiState, onLogout: () -> Unit) {
    // The section always renders, even with a null session.
    SectionCard(title = "账号") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null session, a null name or a blank name all show "未登录". For example, a name of "
            // " fails isNotBlank, so takeIf returns null and the fallback is used.
            Text(
                text = "当前用户：" + (session?.name?.takeIf { it.isNotBlank() } ?: "未登录"),
                style = MaterialTheme.typography.bodyMedium,
                color = inkPrimary,
            )
            // The role text comes from roleLabel in the view-model state, not from the session.
            Text(
                text = "角色：" + state.roleLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = inkPrimary,
            )
            // The button calls onLogout directly, with no confirmation step inside this
            // composable.
            OutlinedButton(onClick = onLogout) { Text("退出登录") }
            Text(
                text = "退出后会回登录页；本机收银端身份保留，换员工登录仍是同一台收银端。",
                style = MaterialTheme.typography.bodySmall,
                color = inkSecondary,
            )
        }
    }
}
