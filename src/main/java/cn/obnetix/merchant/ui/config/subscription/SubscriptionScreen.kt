/*
 * The read-only subscription page reached from the settings card 订阅. SubscriptionRoute builds a
 * SubscriptionViewModel, collects its state and shows it in the settings sub-page frame: a spinner
 * while loading, the page message with 重试 when the load failed, otherwise one card with plan,
 * expiry date and state, plus a hint that says where renewals are done. Nothing here can change
 * the subscription.
 */
package cn.obnetix.merchant.ui.config.subscription

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.SubscriptionRepository
import cn.obnetix.merchant.data.SubscriptionState
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.settings.SettingsInfoRow
import cn.obnetix.merchant.ui.settings.SettingsSubRoute
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 订阅页（只读）：套餐、到期日与状态。 */
@Composable
fun SubscriptionRoute(
    session: Session?,
    subscriptionRepository: SubscriptionRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onBack: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val viewModel: SubscriptionViewModel = viewModel(initializer = { SubscriptionViewModel(subscriptionRepository) })
    val state by viewModel.state.collectAsStateWithLifecycle()
    SettingsSubRoute(
        title = "订阅",
        session = session,
        terminalRepository = terminalRepository,
        networkStatus = networkStatus,
        onRetry = viewModel::retry,
        onBack = onBack,
        onBackToTables = onBackToTables,
        onOpenOrders = onOpenOrders,
        onOpenFastFood = onOpenFastFood,
        onOpenSettings = onOpenSettings,
    ) {
        val status = state.state
        when {
            state.loading -> LoadingBox()
            state.error != null -> ErrorBox(state.error.orEmpty(), viewModel::retry)
            status != null -> {
                val copy = subscriptionCopy(status)
                SectionCard(title = "当前订阅") {
                    SettingsInfoRow("套餐", state.planName.ifBlank { "—" })
                    SettingsInfoRow("到期日", state.expiresAt.ifBlank { "—" })
                    SettingsInfoRow("状态", copy.statusLabel)
                    Text(copy.hint, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** 状态 → 展示文案；续费与开通都在小程序完成。 */
internal fun subscriptionCopy(state: SubscriptionState): SubscriptionCopy = SubscriptionCopy(
    statusLabel = state.label,
    hint = when (state) {
        SubscriptionState.ACTIVE -> "订阅有效，可正常收银。"
        SubscriptionState.EXPIRING -> "订阅即将到期，续费请在小程序完成。"
        SubscriptionState.EXPIRED -> "订阅已到期，续费请在小程序完成。"
        SubscriptionState.NONE -> "未查到有效订阅，开通请在小程序完成。"
    },
)
