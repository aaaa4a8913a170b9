/*
 * Captures every argument of one appNavLambda call as fields, so the call can be repeated later
 * with only the composer and force value changing. Because it is itself a (Composer, Int) -> Unit,
 * it can be passed to anything expecting that shape, and each invocation replays the same
 * repositories, stores, controller and banquet status. The three changed integers are stored as
 * they were at construction and are not recomputed here.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.Composer
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.data.BanquetStatusDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import cn.obnetix.merchant.data.TerminalRepository

/** Holds the navigation dependencies and hands them to [appNavLambda] together with the composer. */
class AppNavLambda1(
    private val text: String?,
    private val session: Session?,
    private val action: () -> Unit,
    private val merchantRepository: MerchantRepository,
    private val tokenStore: TokenStore,
    private val terminalStore: TerminalStore,
    private val sessionController: SessionController,
    private val tableRepository: TableRepository,
    private val tableTransferRepository: TableTransferRepository,
    private val terminalRepository: TerminalRepository,
    private val menuRepository: MenuRepository,
    private val orderRepository: OrderRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val statsRepository: StatsRepository,
    private val networkStatusController: NetworkStatusController,
    private val banquetStatus: BanquetStatusDto,
    private val navController: NavHostController,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : (Composer, Int) -> Unit {
  /**
   * Fields go out in constructor order, followed by the caller's composer and force value, so both
   * argument lists must keep the same order. Reordering or adding a constructor parameter without
   * matching appNavLambda's signature would pass a value into the wrong slot.
   */
  override fun invoke(composer: Composer, force: Int) {
    appNavLambda(
        text,
        session,
        action,
        merchantRepository,
        tokenStore,
        terminalStore,
        sessionController,
        tableRepository,
        tableTransferRepository,
        terminalRepository,
        menuRepository,
        orderRepository,
        orderQueryRepository,
        statsRepository,
        networkStatusController,
        banquetStatus,
        navController,
        changed,
        changed1,
        changed2,
        composer,
        force,
    )
  }
}
