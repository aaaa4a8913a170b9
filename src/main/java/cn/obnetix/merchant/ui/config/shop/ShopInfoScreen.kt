/*
 * The read-only shop info page reached from the settings card 店铺信息. ShopInfoRoute builds a
 * ShopInfoViewModel, collects its state and shows it in the settings sub-page frame: a spinner
 * until the first load ends, the page message with 重试 when it failed, otherwise one card with
 * name, phone, address, hours, business-day cutoff, open state and tea fee.
 */
package cn.obnetix.merchant.ui.config.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShopInfo
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.data.orNotSet
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.settings.SettingsInfoRow
import cn.obnetix.merchant.ui.settings.SettingsSubRoute

/** 店铺信息页（只读）。 */
@Composable
fun ShopInfoRoute(
    session: Session?,
    repository: ShopRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onPopBack: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val viewModel: ShopInfoViewModel = viewModel(initializer = { ShopInfoViewModel(repository) })
    val state by viewModel.state.collectAsStateWithLifecycle()
    SettingsSubRoute(
        title = "店铺信息",
        session = session,
        terminalRepository = terminalRepository,
        networkStatus = networkStatus,
        onRetry = viewModel::retry,
        onBack = onPopBack,
        onBackToTables = onBackToTables,
        onOpenOrders = onOpenOrders,
        onOpenFastFood = onOpenFastFood,
        onOpenSettings = onOpenSettings,
    ) {
        val info = state.info
        when {
            info != null -> ShopInfoCard(info)
            state.error != null -> ErrorBox(state.error.orEmpty(), viewModel::retry)
            else -> LoadingBox()
        }
    }
}

@Composable
private fun ShopInfoCard(info: ShopInfo) {
    SectionCard(title = "店铺资料") {
        SettingsInfoRow("店铺名称", info.shopName.orNotSet())
        SettingsInfoRow("联系电话", info.contactPhone.orNotSet())
        SettingsInfoRow("地址", info.address.orNotSet())
        SettingsInfoRow("营业时间", info.businessHours)
        SettingsInfoRow("营业日截止", info.cutoffLabel)
        SettingsInfoRow("营业状态", info.statusLabel)
        SettingsInfoRow("茶位费", if (info.teaFeeEnabled) "每位 ${Money.format(info.teaFeeCents.toLong())}" else "未开启")
    }
}
