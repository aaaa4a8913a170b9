/*
 * Builds the merchant app's single navigation graph and the state that every screen shares. AppNav
 * derives per-feature repositories from one MerchantRepository. It holds the login session in a
 * MutableState that screens receive and write, and it creates the cashier and reservation view
 * models only while that session is non-null. An expired login (session event) and the helpers
 * below end a session the same way: clear state through clearSession, optionally write a login
 * notice, then navigate to login with the whole back stack popped; a lapsed seat or a closed store
 * keeps the session and opens its blocked page instead (AppNavSessionCollector). A network banner
 * sits above the graph, and the banquet entry reaches screens through LocalBanquetEntry.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetStatusDto
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.ProfileRepository
import cn.obnetix.merchant.data.ReservationRepository
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.ShiftRepository
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.SubscriptionRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.cashier.LocalBanquetEntry
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.SeatExpiredScreen
import cn.obnetix.merchant.ui.common.StoreClosedScreen
import cn.obnetix.merchant.ui.config.profile.ProfileRoute
import cn.obnetix.merchant.ui.login.LoginRoute
import cn.obnetix.merchant.ui.settings.SettingsRoute
import cn.obnetix.merchant.ui.tutorial.TutorialScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

/**
 * Hosts every route and owns the shared state. startRoute must be one of the routes registered in
 * the NavHost below, and onStartupRetry is what the closed and seat_expired screens use to rerun
 * startup. Repositories remembered with repository as key are rebuilt when a different
 * MerchantRepository is passed. The injected tableRepository, menuRepository and others are used
 * exactly as given.
 */
@Composable
fun AppNav(
    startRoute: String,
    initialSession: Session?,
    onStartupRetry: () -> Unit,
    repository: MerchantRepository,
    tokenStore: TokenStore,
    terminalStore: TerminalStore,
    sessionController: SessionController,
    tableRepository: TableRepository,
    tableTransferRepository: TableTransferRepository,
    terminalRepository: TerminalRepository,
    menuRepository: MenuRepository,
    orderRepository: OrderRepository,
    orderQueryRepository: OrderQueryRepository,
    statsRepository: StatsRepository,
    networkStatus: NetworkStatusController,
    banquetStatus: BanquetStatusDto?,
    // 可注入，默认 rememberNavController。
    navController: NavHostController = rememberNavController(),
) {
    // 以下业务仓库都复用同一 MerchantRepository，随 repository 变化重建。
    val shopRepository = remember(repository) { ShopRepository(repository) }
    val shiftRepository = remember(repository) { ShiftRepository(repository) }
    val tableGroupRepository = remember(repository) { TableGroupRepository(repository) }
    val banquetHallRepository = remember(repository) { BanquetHallRepository(repository) }
    // 宴席大堂专用的菜单 / 桌台仓库。
    val banquetMenuRepository = remember(repository) { MenuRepository(repository) }
    // These are separate instances from the injected menuRepository and tableRepository, built on
    // the same MerchantRepository and passed only to the banquet-hall routes.
    val banquetTableRepository = remember(repository) { TableRepository(repository) }
    val invoiceRepository = remember(repository) { InvoiceRepository(repository) }
    val invoiceProfileRepository = remember(repository) { InvoiceProfileRepository(repository) }
    val reservationRepository = remember(repository) { ReservationRepository(repository) }

    val subscriptionRepository = remember(repository) { SubscriptionRepository(repository) }
    val profileRepository = remember(repository) { ProfileRepository(repository) }

    // 登录态：null 表示未登录；清会话时归零。
    val sessionState = remember { mutableStateOf(initialSession) }

    // 仅在已登录时创建预约 VM 与点单 VM。
    val reservationViewModel: ReservationViewModel? = if (sessionState.value != null) {
        // viewModel returns the instance already held by the current ViewModelStoreOwner, so this
        // factory runs only on first creation. After a logout and a new login, the same object
        // comes back, which is why clearSession resets it instead of dropping it.
        viewModel { ReservationViewModel(reservationRepository, menuRepository, orderQueryRepository) }
    } else {
        // Without a session, every screen that takes this VM receives null.
        null
    }
    // The session-event collector starts before a first login creates the VM, so it reads it here.
    val currentReservationViewModelState = rememberUpdatedState(reservationViewModel)

    val cashierViewModel: CashierViewModel? = if (sessionState.value != null) {
        // Same store rule as the reservation VM: the repositories baked in are the ones present
        // when the factory first ran, and later recompositions reuse that instance.
        viewModel {
            CashierViewModel(
                tableRepository, menuRepository, orderRepository,
                tableTransferRepository,
                groupRepository = tableGroupRepository,
            )
        }
    } else {
        null
    }
    // 供回调读取最新的点单 VM。
    val currentCashierViewModelState = rememberUpdatedState(cashierViewModel)
    // 登录页提示，由清会话回 login 的路径写入。
    val loginNoticeState = remember { mutableStateOf<String?>(null) }
    // 会话内是否被拦截；retryFromBlocked 据此决定是否重走启动流程。
    val blockedInSessionState = rememberSaveable { mutableStateOf(false) }

    // 会话事件：登录失效清会话并回 login；订阅到期 / 门店打烊保留会话、标记拦截并进对应阻断页。
    LaunchedEffect(sessionController) {
        // Collects for as long as the effect lives, restarting only if sessionController changes.
        // Events are emitted from the request threads; NavController is driven on the main thread.
        withContext(Dispatchers.Main) {
            sessionController.sessionEvents.collect(
                AppNavSessionCollector(
                    navController,
                    currentReservationViewModelState,
                    sessionState,
                    currentCashierViewModelState,
                    blockedInSessionState,
                    loginNoticeState,
                ),
            )
        }
    }

    // 宴席开关：banquetStatus 缺失时视为关闭。
    val banquetEnabled = banquetStatus?.banquetEnabled == true

    // 启动即落在 closed / seat_expired。
    val blockedAtStartup = startRoute == "closed" || startRoute == "seat_expired"
    // 宴席入口：未开启时为 null；仅随 banquetEnabled 重建。
    val banquetEntry = remember(banquetEnabled) {
        // The lambda captures navController and is keyed only on banquetEnabled. For example, a
        // null banquetStatus gives banquetEnabled false, so screens reading LocalBanquetEntry get
        // null and show no entry action.
        if (banquetEnabled) ({ openBanquet(navController) }) else null
    }

    // Lifecycle-aware collection stops reading these flows while the host lifecycle is below
    // STARTED.
    val banner by networkStatus.banner.collectAsStateWithLifecycle()
    val retryAvailable by networkStatus.retryAvailable.collectAsStateWithLifecycle()

    // 全局网络提示条纵向排在导航图上方，不遮挡路由。
    Column(modifier = Modifier.fillMaxSize()) {
        // 有 banner 时才显示；可重试时按钮为"重试"，否则为"关闭"。
        banner?.let {
            // The button always calls networkStatus.retry; retryAvailable only switches its label
            // between the retry and close texts.
            RetryBanner(
                message = it.message,
                onRetry = networkStatus::retry,
                actionLabel = if (retryAvailable) "重试" else "关闭",
            )
        }
        // 经 CompositionLocal 把宴席入口提供给导航图内的页面。
        CompositionLocalProvider(LocalBanquetEntry provides banquetEntry) {
            // weight(1f) gives the graph all the height left after the banner, so showing or
            // hiding the banner resizes the graph instead of overlaying it.
            val graphModifier = Modifier.weight(1f)
            // startDestination is startRoute, so a blocked start such as closed puts that screen
            // at the root of the back stack with nothing to pop back to.
            NavHost(navController = navController, startDestination = startRoute, modifier = graphModifier) {
            // LoginRoute shows the loginNoticeState written by the session-event collector and by
            // onPasswordChanged; a login writes the shared sessionState.
            composable("login") {
                LoginRoute(
                    repository = repository,
                    tokenStore = tokenStore,
                    terminalStore = terminalStore,
                    notice = loginNoticeState.value,
                    onLoggedIn = remember(sessionController, navController) {
                        { loggedIn: Session ->
                            sessionState.value = loggedIn
                            // Clearing the notice keeps an old expiry message from appearing on a
                            // later visit to login.
                            loginNoticeState.value = null
                            sessionController.onLoginSucceeded(loggedIn)
                            // Popping up to and including login means Back from tables never
                            // returns to the login form.
                            navController.navigate("tables") {
                                popUpTo("login") { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                    },
                    // closed / seat_expired open on top of login, so Back from them returns to it.
                    onStatusRoute = remember(navController) {
                        { route: String -> navController.navigate(route) { launchSingleTop = true } }
                    },
                )
            }
            // The cashier VM is null here only while sessionState is null.
            composable("tables") {
                TablesRouteContent(
                    cashierViewModel, shopRepository, terminalRepository, networkStatus, navController,
                    banquetEnabled, banquetHallRepository, sessionState,
                )(this, it)
            }
            // groupWide is an optional query argument defaulting to false while tableId is
            // required: order/12 yields groupWide false, and order/12?groupWide=true yields true.
            composable(
                route = "order/{tableId}?groupWide={groupWide}",
                arguments = listOf(
                    navArgument("tableId") { type = NavType.StringType },
                    navArgument("groupWide") { type = NavType.BoolType; defaultValue = false },
                ),
            ) {
                OrderContent(
                    cashierViewModel, orderQueryRepository, invoiceRepository, invoiceProfileRepository,
                    terminalRepository, banquetEnabled, banquetHallRepository, networkStatus, navController,
                    sessionState,
                )(this, it)
            }
            // Unlike most routes, this one is given no sessionState.
            composable(route = "group_history") {
                GroupHistoryContent(tableGroupRepository, invoiceRepository, terminalRepository, navController)(this, it)
            }
            // groupId is a required string path segment, for example group_bill/5.
            composable(
                route = "group_bill/{groupId}",
                arguments = listOf(navArgument("groupId") { type = NavType.StringType }),
            ) {
                AppNavGroupBillingEntry(
                    cashierViewModel, tableGroupRepository, invoiceRepository, invoiceProfileRepository,
                    orderQueryRepository, terminalRepository, navController, sessionState,
                )(this, it)
            }
            composable("fastfood") {
                AppNavFastFoodEntry(
                    menuRepository, orderRepository, orderQueryRepository, statsRepository, shopRepository,
                    terminalRepository, networkStatus, navController, sessionState,
                )(this, it)
            }
            // Receives banquetStatus as passed in, which may be null, alongside the derived
            // banquetEnabled flag.
            composable("banquet") {
                with(BanquetDestination(banquetStatus, terminalRepository, navController, banquetEnabled, sessionState)) { Content(it) }
            }
            composable("reservation") {
                with(ReservationDestination(reservationViewModel, terminalRepository, navController, sessionState)) { Content(it) }
            }
            // The create, detail and invite routes share the single reservationViewModel with the
            // reservation list, so all of them see the same reset when the session is cleared.
            composable("reservation_create") { ReservationCreateDestination(reservationViewModel, navController)(this, it) }
            // reservationId is a required string segment, for example reservation_detail/42; the
            // invite route below uses the same argument.
            composable(
                route = "reservation_detail/{reservationId}",
                arguments = listOf(navArgument("reservationId") { type = NavType.StringType }),
            ) { ReservationDetailDestination(reservationViewModel, navController, banquetEnabled)(this, it) }
            composable(
                route = "reservation_invite/{reservationId}",
                arguments = listOf(navArgument("reservationId") { type = NavType.StringType }),
            ) { ReservationInviteDestination(reservationViewModel, navController)(this, it) }
            composable("orders") {
                OrdersEntry(
                    it, terminalRepository, orderQueryRepository, tableGroupRepository, invoiceRepository,
                    invoiceProfileRepository, banquetHallRepository, banquetEnabled, networkStatus, navController,
                    sessionState,
                )
            }
            composable("queue_board") { QueueEntry(it, terminalRepository, orderQueryRepository, navController, sessionState) }
            // The order_detail and refund routes both take a required orderId string segment.
            composable(
                route = "order_detail/{orderId}",
                arguments = listOf(navArgument("orderId") { type = NavType.StringType }),
            ) {
                OrderDetailContent(
                    orderQueryRepository, invoiceRepository, terminalRepository, banquetEnabled, navController, sessionState,
                )(this, it)
            }
            composable(
                route = "refund/{orderId}",
                arguments = listOf(navArgument("orderId") { type = NavType.StringType }),
            ) { RefundRouteDestination(orderQueryRepository, terminalRepository, navController, sessionState)(this, it) }
            // Settings receives the mutable session, the blocked flag and the current cashier VM
            // state, the same inputs clearSession takes, plus sessionController.
            composable("settings") {
                SettingsRoute(
                    session = sessionState.value,
                    merchant = repository,
                    terminalRepository = terminalRepository,
                    networkStatus = networkStatus,
                    onOpenTables = remember(navController) { { backToTables(navController) } },
                    onOpenOrders = remember(navController) { { openOrders(navController) } },
                    onOpenFastFood = remember(navController) { { openFastFood(navController) } },
                    onOpenShopInfo = { navController.navigate("shop_info") { launchSingleTop = true } },
                    onOpenTutorial = { navController.navigate("tutorial") { launchSingleTop = true } },
                    onOpenBanquetHall = { navController.navigate("banquet-hall") { launchSingleTop = true } },
                    showBanquetHall = banquetEnabled && sessionState.value?.isOwner == true,
                    onOpenShift = { navController.navigate("shift") { launchSingleTop = true } },
                    onOpenSubscription = { navController.navigate("subscription") { launchSingleTop = true } },
                    onOpenProfile = { navController.navigate("profile") { launchSingleTop = true } },
                    onLogout = remember(sessionController, blockedInSessionState, navController) {
                        {
                            logout(
                                sessionController, navController,
                                reservationViewModel,
                                sessionState,
                                currentCashierViewModelState,
                                blockedInSessionState,
                            )
                        }
                    },
                )
            }
            // Banquet routes use hyphens and slash-separated segments, so navigation strings must
            // match them exactly, for example banquet-hall/event/7.
            composable(
                route = "banquet-order/{eventId}",
                arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
            ) { BanquetOrderDetailDestination(banquetHallRepository, orderQueryRepository, navController)(this, it) }
            // The three banquet-hall routes take identical repositories, including the
            // banquet-only menu and table repositories built above; one destination serves all three.
            val banquetHall = BanquetHallEventRoute(banquetHallRepository, banquetTableRepository, banquetMenuRepository, orderQueryRepository, reservationRepository, invoiceProfileRepository, navController, sessionState)
            composable(
                route = "banquet-hall/history/{eventId}",
                arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
            ) { banquetHall(this, it) }
            composable(
                route = "banquet-hall/event/{eventId}",
                arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
            ) { banquetHall(this, it) }
            composable("banquet-hall") { banquetHall(this, it) }
            composable("tutorial") { TutorialScreen(onBack = { navController.popBackStack() }) }
            composable("shop_info") { ShopInfoDestination(shopRepository, terminalRepository, networkStatus, navController, sessionState)(this, it) }
            composable("shift") { ShiftDestination(shiftRepository, terminalRepository, networkStatus, navController, sessionState)(this, it) }
            composable("subscription") { AppNavSubscriptionComposable(subscriptionRepository, terminalRepository, networkStatus, navController, sessionState)(this, it) }
            // Profile receives every input onPasswordChanged takes, plus sessionController.
            composable("profile") {
                ProfileRoute(
                    session = sessionState.value,
                    profileRepository = profileRepository,
                    terminalRepository = terminalRepository,
                    networkStatus = networkStatus,
                    onLoggedOut = sessionController::onLoggedOut,
                    onPasswordChanged = remember(navController, blockedInSessionState, loginNoticeState) {
                        { notice: String ->
                            onPasswordChanged(
                                navController,
                                reservationViewModel,
                                sessionState,
                                currentCashierViewModelState,
                                blockedInSessionState, loginNoticeState, notice,
                            )
                        }
                    },
                    onBack = { navController.popBackStack() },
                    onBackToTables = remember(navController) { { backToTables(navController) } },
                    onOpenOrders = remember(navController) { { openOrders(navController) } },
                    onOpenFastFood = remember(navController) { { openFastFood(navController) } },
                    onOpenSettings = remember(navController) { { openSettings(navController) } },
                )
            }
            // Both blocked flags are passed so a retry can tell a start blocked by startRoute from
            // a block reached during a session.
            composable("closed") {
                StoreClosedScreen(
                    onRetry = remember(blockedAtStartup, blockedInSessionState, onStartupRetry, navController) {
                        {
                            retryFromBlocked(
                                blockedAtStartup, onStartupRetry, navController, blockedInSessionState,
                                reservationViewModel,
                                currentCashierViewModelState,
                            )
                        }
                    },
                    onLogout = remember(sessionController, blockedInSessionState, navController) {
                        {
                            logout(
                                sessionController, navController,
                                reservationViewModel,
                                sessionState,
                                currentCashierViewModelState,
                                blockedInSessionState,
                            )
                        }
                    },
                )
            }
            // Receives the same inputs as closed, so retry behaves identically on both blocked
            // screens.
            composable("seat_expired") {
                SeatExpiredScreen(
                    onRetry = remember(blockedAtStartup, blockedInSessionState, onStartupRetry, navController) {
                        {
                            retryFromBlocked(
                                blockedAtStartup, onStartupRetry, navController, blockedInSessionState,
                                reservationViewModel,
                                currentCashierViewModelState,
                            )
                        }
                    },
                    onLogout = remember(sessionController, blockedInSessionState, navController) {
                        {
                            logout(
                                sessionController, navController,
                                reservationViewModel,
                                sessionState,
                                currentCashierViewModelState,
                                blockedInSessionState,
                            )
                        }
                    },
                )
            }
            }
        }
    }
}

/** 清会话：登录态归零，重置点单 / 预约 VM，并清除会话内拦截标记。 */
internal fun clearSession(
    reservationViewModel: ReservationViewModel?,
    sessionState: MutableState<Session?>,
    cart: State<CashierViewModel?>,
    blockedInSession: MutableState<Boolean>,
) {
    // Nulling the session first makes AppNav stop requesting both VMs on its next recomposition,
    // while the objects remain in the ViewModelStore.
    sessionState.value = null
    // cart is read through State, so the reset reaches the VM that is current at call time.
    cart.value?.reset()
    // reservationViewModel is the value the caller captured, and the reset is skipped when it is
    // null.
    reservationViewModel?.reset()
    // Cleared so that a later retry from a blocked screen does not treat a fresh session as
    // blocked.
    blockedInSession.value = false
}

/** 登出：通知 SessionController、清会话，回 login 并清空回退栈。 */
internal fun logout(
    sessionController: SessionController,
    navController: NavHostController,
    reservationViewModel: ReservationViewModel?,
    sessionState: MutableState<Session?>,
    cart: State<CashierViewModel?>,
    blockedInSession: MutableState<Boolean>,
) {
    // SessionController is notified before any local state is cleared.
    sessionController.onLoggedOut()
    clearSession(
        reservationViewModel,
        sessionState,
        cart,
        blockedInSession,
    )
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}

/** 需要重新登录时：清会话、写登录提示，回 login 并清空回退栈。 */
private fun onPasswordChanged(
    navController: NavHostController,
    reservationViewModel: ReservationViewModel?,
    sessionState: MutableState<Session?>,
    cart: State<CashierViewModel?>,
    blockedInSession: MutableState<Boolean>,
    loginNoticeState: MutableState<String?>,
    notice: String,
) {
    clearSession(
        reservationViewModel,
        sessionState,
        cart,
        blockedInSession,
    )
    loginNoticeState.value = notice
    navController.navigate("login") { popUpTo(0) { inclusive = true } }
}

/** closed / seat_expired 页的重试：启动时或会话内被拦则重走启动流程，否则返回上一页（无上一页则回 login）。 */
internal fun retryFromBlocked(
    blockedAtStartup: Boolean,
    onStartupRetry: () -> Unit,
    navController: NavHostController,
    blockedInSession: MutableState<Boolean>,
    reservationViewModel: ReservationViewModel?,
    cart: State<CashierViewModel?>,
) {
    // Example: a session starts at tables and later moves to closed without blockedInSession being
    // set, so this is false and the back stack is popped. If nothing can be popped, popBackStack
    // returns false and login replaces the whole stack.
    if (blockedAtStartup || blockedInSession.value) {
        // Reset before restarting, so a later block starts from false.
        blockedInSession.value = false
        // The reset lambda clears the cart and reservation VMs but, unlike clearSession, leaves
        // sessionState untouched.
        restartStartupAfterBlocked(
            resetCashier = {
                cart.value?.reset()
                reservationViewModel?.reset()
            },
            restartStartup = onStartupRetry,
        )
    } else if (!navController.popBackStack()) {
        navController.navigate("login") { popUpTo(0) { inclusive = true } }
    }
}

internal fun backToTables(navController: NavHostController) {
    // 回退到 afterPaidNav 指定的位置；不在回退栈中则直接打开 tables。
    val intent = afterPaidNav()
    // popBackStack(route, inclusive) returns false when the afterPaidNav route is not on the back
    // stack. In that case tables is opened instead, with launchSingleTop reusing a copy already on
    // top.
    if (!navController.popBackStack(intent.popUpTo, inclusive = intent.inclusive)) {
        navController.navigate("tables") { launchSingleTop = true }
    }
}

// 支付完成后回桌台页。
internal fun afterPaid(navController: NavHostController) = backToTables(navController)

/**
 * Pops up to the route from ordersNavIntent before opening orders; both inclusive and singleTop
 * also come from that intent.
 */
internal fun openOrders(navController: NavHostController) {
    val intent = ordersNavIntent()
    navController.navigate("orders") {
        popUpTo(intent.popUpTo) { inclusive = intent.inclusive }
        launchSingleTop = intent.singleTop
    }
}

/**
 * Same pattern as openOrders, with the pop target and flags taken from fastFoodNavIntent.
 */
internal fun openFastFood(navController: NavHostController) {
    val intent = fastFoodNavIntent()
    navController.navigate("fastfood") {
        popUpTo(intent.popUpTo) { inclusive = intent.inclusive }
        launchSingleTop = intent.singleTop
    }
}

/**
 * launchSingleTop stops repeated taps from stacking a second settings entry when settings is
 * already on top.
 */
internal fun openSettings(navController: NavHostController) = navController.navigate("settings") {
    launchSingleTop = true
}

/**
 * This is the action handed out through LocalBanquetEntry when banquets are enabled, and it is
 * single-top like settings.
 */
private fun openBanquet(navController: NavHostController) = navController.navigate("banquet") {
    launchSingleTop = true
}
