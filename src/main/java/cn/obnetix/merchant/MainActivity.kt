/*
 * The activity that Android starts: it runs the cold-start session restore (StartupViewModel) under
 * MerchantTheme and, once a route is known, hosts AppNav with the application's stores and
 * repositories. Also shows a one-button dialog saying the banquet edition is either not enabled or has expired; both
 * the confirm button and dismissing the dialog call onDismiss.
 */
package cn.obnetix.merchant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.data.StartupResult
import cn.obnetix.merchant.ui.banquet.GateResult
import cn.obnetix.merchant.ui.banquet.shouldShowBanquetNotice
import cn.obnetix.merchant.ui.common.BanquetModeScreen
import cn.obnetix.merchant.ui.common.StartupLoading
import cn.obnetix.merchant.ui.common.StartupRetryScreen
import cn.obnetix.merchant.ui.nav.AppNav
import cn.obnetix.merchant.ui.nav.startupRoute
import cn.obnetix.merchant.ui.startup.StartupViewModel
import cn.obnetix.merchant.ui.theme.MerchantTheme

/**
 * 入口 Activity：冷启动恢复会话（加载中 / 网络重试页），得到可导航结果后交给 [AppNav]；
 * 宴席版已过期时弹一次 [BanquetUnavailableNotice]。回到前台时补一次收银端心跳注册。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MerchantApp
        setContent {
            MerchantTheme {
                val vm = viewModel { StartupViewModel(app.sessionController, app.banquetRepository) }
                val startup by vm.startup.collectAsStateWithLifecycle()
                val banquetStatus by vm.banquetStatus.collectAsStateWithLifecycle()
                val gate by vm.gate.collectAsStateWithLifecycle()
                val noticeShown by vm.noticeShown.collectAsStateWithLifecycle()
                LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { app.sessionController.heartbeat() }
                when (val result = startup) {
                    null -> StartupLoading()
                    is StartupResult.Retry -> StartupRetryScreen(result.message, vm::retry, vm::logout)
                    is StartupResult.Navigable -> {
                        // 起始路由在本次启动内固定；重试时 startup 先回到 null，再按新结果取。
                        val startRoute = remember { startupRoute(result) }
                        if (gate == GateResult.Blocked) {
                            BanquetModeScreen(onRetry = vm::retry, onLogout = vm::logout)
                        } else {
                            AppNav(
                                startRoute = startRoute,
                                initialSession = (result as? StartupResult.Ready)?.session,
                                onStartupRetry = vm::retry,
                                repository = app.repository,
                                tokenStore = app.tokenStore,
                                terminalStore = app.terminalStore,
                                sessionController = app.sessionController,
                                tableRepository = app.tableRepository,
                                tableTransferRepository = app.tableTransferRepository,
                                terminalRepository = app.terminalRepository,
                                menuRepository = app.menuRepository,
                                orderRepository = app.orderRepository,
                                orderQueryRepository = app.orderQueryRepository,
                                statsRepository = app.statsRepository,
                                networkStatus = app.networkStatus,
                                banquetStatus = banquetStatus,
                            )
                        }
                        val status = banquetStatus
                        if (status != null && shouldShowBanquetNotice(BuildConfig.IS_BANQUET, status, noticeShown)) {
                            BanquetUnavailableNotice(status.banquet.expired, vm::markBanquetNoticeShown)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 宴席版未开通/已过期提示：
 * 标题区分是“没开通”还是“过期了”，只有一个确认按钮，点击或关闭即调用 [onDismiss]。
 */
@Composable
private fun BanquetUnavailableNotice(
    expired: Boolean,
    onDismiss: () -> Unit,
) {
    // Only the title depends on expired; the body text is the same in both cases.
    val title = if (expired) "宴席版已过期" else "未开通宴席版"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("我知道了") }
        },
        title = { Text(title) },
        text = { Text("如需开通或续费，请联系平台管理员。") },
    )
}
