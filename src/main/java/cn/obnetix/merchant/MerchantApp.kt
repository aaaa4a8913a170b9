/*
 * Builds every store, repository and controller once at application start and exposes them as
 * properties for the rest of the app. onCreate builds them in dependency order: the stores first,
 * then MerchantRepository from the token and server-config stores, then the feature repositories
 * that wrap it, then the session and network controllers. Last, both controllers are registered
 * back on MerchantRepository as its event callbacks.
 */
package cn.obnetix.merchant

import android.app.Application
import cn.obnetix.merchant.core.EncryptedDeviceKeyPersistence
import cn.obnetix.merchant.core.EncryptedTokenStore
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.data.BanquetRepository
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.ServerConfigStore
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 全局组合根 (Composition Root)。
 *
 * 所有依赖在 [onCreate] 内按依赖顺序构造：
 * - 先构造存储（TokenStore、TerminalStore、ServerConfigStore）。
 * - MerchantRepository 依赖 TokenStore 与 ServerConfigStore。
 * - 业务 Repository 各自依赖 MerchantRepository。
 * - SessionController、NetworkStatusController 构造后，最后把回调注入 MerchantRepository。
 */
class MerchantApp : Application() {
    /**
     * Each property is lateinit with a private setter, so only this class assigns it, and reading
     * one before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var terminalStore: TerminalStore
        private set
    lateinit var serverConfigStore: ServerConfigStore
        private set
    lateinit var repository: MerchantRepository
        private set
    lateinit var tableRepository: TableRepository
        private set
    lateinit var tableTransferRepository: TableTransferRepository
        private set
    lateinit var menuRepository: MenuRepository
        private set
    lateinit var orderRepository: OrderRepository
        private set
    lateinit var orderQueryRepository: OrderQueryRepository
        private set
    lateinit var statsRepository: StatsRepository
        private set
    lateinit var banquetRepository: BanquetRepository
        private set
    lateinit var terminalRepository: TerminalRepository
        private set
    lateinit var sessionController: SessionController
        private set
    lateinit var networkStatus: NetworkStatusController
        private set

    override fun onCreate() {
        super.onCreate()
        @Suppress("DEPRECATION")
        tokenStore = EncryptedTokenStore(this)
        @Suppress("DEPRECATION")
        terminalStore = TerminalStore(persistence = EncryptedDeviceKeyPersistence(this))
        serverConfigStore = ServerConfigStore()
        // This must come after the two stores it receives, and every repository below takes this
        // same instance.
        repository = MerchantRepository(tokenStore, serverConfigStore)
        tableRepository = TableRepository(repository)
        tableTransferRepository = TableTransferRepository(repository)
        menuRepository = MenuRepository(repository)
        orderRepository = OrderRepository(repository)
        orderQueryRepository = OrderQueryRepository(repository)
        statsRepository = StatsRepository(repository)
        banquetRepository = BanquetRepository(repository)
        // Only this repository also takes terminalStore, which is why that store is built at the
        // top.
        terminalRepository = TerminalRepository(repository, terminalStore)
        // SupervisorJob keeps one failing child coroutine from cancelling the others, and
        // Dispatchers.IO runs that work off the main thread.
        sessionController = SessionController(
            merchant = repository,
            terminals = terminalRepository,
            tokenStore = tokenStore,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        )
        // The callback wiring below has to come last: repository is created before both
        // controllers, so their handlers are attached through setters rather than passed to its
        // constructor.
        networkStatus = NetworkStatusController()

        // 会话事件转交 SessionController
        repository.setOnSessionEvent(sessionController::onSessionEvent)
        // 请求结果转交 NetworkStatusController
        repository.setOnNetworkEvent(networkStatus::onResult)
    }

}
