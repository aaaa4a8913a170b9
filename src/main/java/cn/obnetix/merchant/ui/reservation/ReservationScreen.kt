/*
 * Renders the reservation page. ReservationRoute collects the terminal and view-model state flows,
 * asks the view model to load once, and hosts ReservationScreen inside the navigation rail with
 * the Banquet entry marked active. ReservationScreen holds no state of its own: it draws a
 * ReservationUiState snapshot as a header, message banners, and then either a full-page error or
 * two panes. The left pane shows the date and session bar, table occupancy counts, a legend and a
 * grid. The right pane shows a pending-requests banner, status filter chips and the reservation
 * list. Every tap goes back out as a callback to the view model or to navigation; only the chip
 * row's scroll position is remembered here.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.EmptyState
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.dividerColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusPendingBg

/** 预订列表的状态筛选 chip：状态值 to 标签。 */
val RESERVATION_FILTERS: List<Pair<String, String>> = listOf(
    "" to "全部",
    "requested" to "待处理",
    "pending" to "待确认",
    "confirmed" to "已确认",
    "seated" to "已落座",
    "completed" to "已完成",
    "cancelled" to "已取消",
)

/**
 * Connects the view model and terminal repository to the stateless screen. Each view-model action
 * is passed as a method reference, so the screen never reaches the view model directly and can be
 * previewed with any ReservationUiState.
 */
@Composable
fun ReservationRoute(
    viewModel: ReservationViewModel,
    session: Session?,
    terminalRepository: TerminalRepository,
    onBack: () -> Unit,
    onOpenTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
    onCreate: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The rail
    // therefore stops following terminal changes while the page is in the background, and picks up
    // the latest value when it returns.
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs once each time the route enters composition and not on every
    // recomposition caused by state changes. Whether a repeated call fetches again is decided
    // inside ensureLoaded.
    LaunchedEffect(Unit) { viewModel.ensureLoaded() }

    // The Banquet entry is the active page, so its click handler is a no-op. The modifier the
    // scaffold hands to its content lambda is passed through so the screen sits in the area beside
    // the rail.
    RailScaffold(
        session = session, terminal = terminal, selected = RailEntry.Banquet,
        onTables = onOpenTables, onOrders = onOpenOrders,
        onSettings = onOpenSettings, onFastFood = onOpenFastFood,
        onBanquet = {},
    ) { modifier ->
        ReservationScreen(
            state = state,
            onBack = onBack,
            onRefresh = viewModel::refresh,
            onDate = viewModel::setDate,
            onSession = viewModel::setSession,
            onStatusFilter = viewModel::setStatusFilter,
            onCreate = onCreate,
            onOpenDetail = onOpenDetail,
            onDismissMessages = viewModel::dismissMessages,
            modifier = modifier,
        )
    }
}

/**
 * Draws only from state and reports actions through callbacks. The same snapshot feeds the header,
 * both panes and the banners, so one state emission updates everything together.
 */
@Composable
fun ReservationScreen(
    state: ReservationUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onDate: (String) -> Unit,
    onSession: (String) -> Unit,
    onStatusFilter: (String) -> Unit,
    onCreate: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDismissMessages: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Header(state, onBack, onRefresh, onCreate)

            // The notice banner and the action-error banner both call onDismissMessages. What
            // closing one of them clears depends on that callback.
            state.notice?.let { TransferNotice(it, onDismiss = onDismissMessages) }
            state.actionError?.let { DismissibleErrorBanner(it, onDismissMessages) }

            // A full-page ErrorBox replaces the panes only when there is an error and nothing else
            // to show: no reservations and no availability, as after a failed first load. If a
            // later refresh fails while data is present, the else branch keeps the old data on
            // screen and puts a RetryBanner above it.
            if (state.error != null && state.reservations.isEmpty() && state.availability == null) {
                ErrorBox(state.error, onRetry = onRefresh)
            } else {
                state.error?.let { RetryBanner(it, onRefresh) }

                // The left pane has a fixed width of 392dp, followed by a 1dp divider and two 16dp
                // gaps. The right pane is measured last, so its fillMaxSize takes whatever width
                // is left in the row.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // 左栏：日期会话条 + 桌台占用
                    OccupancyPane(
                        state = state,
                        onDate = onDate,
                        onSession = onSession,
                        modifier = Modifier
                            .width(392.dp)
                            .fillMaxHeight(),
                    )

                    // 竖分割线
                    Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(dividerColor),
                    )

                    // 右栏：待处理条幅 + 状态筛选 + 预订列表
                    ReservationsPane(state, onStatusFilter, onOpenDetail, onCreate)
                }
            }
        }
    }
}

/**
 * Title row. The back button is on the left, the title and summary fill the middle through
 * weight(1f), and refresh and create are on the right.
 */
@Composable
private fun Header(state: ReservationUiState, onBack: () -> Unit, onRefresh: () -> Unit, onCreate: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
        Column(Modifier.weight(1f)) {
            Text("预订", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            // The subtitle is built from state.date and state.session through the
            // ReservationStatus label helpers. The count comes from state.total, not from the size
            // of the list currently shown.
            Text(
                "${ReservationStatus.dayHint(state.date)} ${ReservationStatus.dateLabel(state.date)} · " +
                    "${ReservationStatus.sessionLabel(state.session)} · 共 ${state.total} 条",
                style = MaterialTheme.typography.labelMedium,
                color = inkSecondary,
            )
        }
        // Shown only while refreshing. The list and grid stay visible underneath, unlike the
        // first-load LoadingBox.
        if (state.refreshing) {
            Text("刷新中…", style = MaterialTheme.typography.labelSmall, color = inkSecondary)
        }
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
        Button(onClick = onCreate) {
            Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("新建预订")
        }
    }
}

// ----------------------------------------------------------------------------
// 左栏：日期会话条 + 桌台占用
// ----------------------------------------------------------------------------

@Composable
private fun OccupancyPane(
    state: ReservationUiState,
    onDate: (String) -> Unit,
    onSession: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Left column. Its children are spaced 10dp apart, and the grid's weight(1f) gives it all the
    // height left after the bar, the header row and the legend.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The bar is disabled while loading, so the date or session cannot be changed in the
        // middle of a load. Its own session pills are turned off because the same
        // ReservationSessionPills, with the same arguments, are drawn in the occupancy row below.
        ReservationDateSessionBar(
            date = state.date,
            session = state.session,
            onDate = onDate,
            onSession = onSession,
            enabled = !state.loading,
            showSessions = false,
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("桌台占用", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A null availability or null counts fall back to 0, so before data arrives the line
            // shows zero locked and zero bookable tables instead of leaving the text out.
            Text(
                "锁台 ${state.availability?.counts?.locked ?: 0}  可订 ${state.availability?.remaining ?: 0} 桌",
                style = MaterialTheme.typography.labelSmall,
                color = inkSecondary,
            )
            // The spacer takes the free width in the row and pushes the session pills to the right
            // edge.
            Spacer(Modifier.weight(1f))
            ReservationSessionPills(state.session, !state.loading, onSession)
        }

        // The legend receives the same possibly-null counts and remaining value as the text above,
        // so both stay consistent before loading finishes.
        AvailabilityLegend(counts = state.availability?.counts, remaining = state.availability?.remaining)
        // The empty text depends on the loading flag: a loading message during a load, otherwise a
        // message that the day has no tables. The grid itself decides when to show that text.
        AvailabilityGrid(
            availability = state.availability,
            emptyHint = if (state.loading) "加载中…" else "当天暂无桌台",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f), // 网格占满左栏剩余高度
        )
    }
}

// ----------------------------------------------------------------------------
// 右栏：待处理条幅 + 状态筛选 + 预订列表
// ----------------------------------------------------------------------------

@Composable
private fun ReservationsPane(
    state: ReservationUiState,
    onStatusFilter: (String) -> Unit,
    onOpenDetail: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // Right column. The banner, chips and list are spaced 10dp apart, and the list branch fills
    // the remaining space.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // 待处理条幅：有 requested 申请时提示，点击切到「待处理」筛选。
        if (state.requestedCount > 0) {
            // Tapping the banner calls the same filter callback with the value the
            // pending-requests chip uses. The banner and the chip row therefore stay in step
            // through state.statusFilter.
            RequestedBanner(
                count = state.requestedCount,
                onClick = { onStatusFilter("requested") },
            )
        }

        // 状态筛选 chips：横向滚动。
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected when its value equals state.statusFilter exactly. The
            // empty-string value is the all-statuses chip, so an empty filter highlights it.
            for ((value, label) in RESERVATION_FILTERS) {
                ReservationPill(
                    label = label,
                    selected = state.statusFilter == value,
                    onClick = { onStatusFilter(value) },
                )
            }
        }

        when {
            // The spinner appears only when loading with an empty list. A reload that already has
            // items keeps the list visible.
            state.loading && state.reservations.isEmpty() -> LoadingBox()
            // The same empty message is used for every filter, including a status filter that
            // matches nothing on a day that does have reservations.
            state.reservations.isEmpty() -> EmptyState(
                title = "这一天还没有预订",
                hint = "点右上角「＋ 新建预订」登记宴席；会员在小程序提交的申请会出现在「待处理」。",
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by id so rows keep their identity across refreshes and filter
                // changes. Ids must be unique within the list, because LazyColumn does not accept
                // duplicate keys.
                items(state.reservations, key = { it.id }) { reservation ->
                    val effective = state.effectiveStatusOf(reservation)
                    // Tables are ordered by their table number and joined with the Chinese
                    // enumeration comma. For example, tables A2 and A1 produce
                    // "A1、A2". An empty table list gives the not-yet-locked placeholder.
                    val tableText = reservation.tables
                        .sortedBy { it.tableNumber }
                        .joinToString(separator = "、") { it.tableNumber }
                        .ifEmpty { "待锁台" }

                    // The row receives the effective status computed above, not the raw status
                    // field, so the pill and the reason line follow ReservationStatus.effective.
                    ReservationRow(
                        reservation = reservation,
                        effective = effective,
                        tableText = tableText,
                        onClick = { onOpenDetail(reservation.id) },
                    )
                }
            }
        }
    }
}

/** 待处理条幅：statusPendingBg 底，点击切到「待处理」筛选。 */
@Composable
private fun RequestedBanner(count: Int, onClick: () -> Unit) {
    // Using the Surface overload that takes onClick makes the whole banner one tap target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = statusPendingBg,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the message take the free width and keeps the call-to-action text on
            // the right.
            Text(
                "有 $count 条预订申请待处理",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text(
                "去处理 →",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** 预订列表的一行：联系人、日期会话、订金与偏好、原因，右侧状态与菜品进度。 */
@Composable
private fun ReservationRow(
    reservation: ReservationDto,
    effective: String,
    tableText: String,
    onClick: () -> Unit,
) {
    // The entire card is clickable and opens the detail page for this reservation's id.
    AppCard(
        onClick = onClick,
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank contact name shows a placeholder. The name is limited to one line
                    // with an ellipsis so the phone and source tag stay on the row.
                    Text(
                        reservation.contactName.ifBlank { "未填联系人" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = inkPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The phone number is shown exactly as stored, with no formatting or blank
                    // check.
                    Text(
                        reservation.contactPhone,
                        style = MaterialTheme.typography.labelMedium,
                        color = inkSecondary,
                    )
                    // The mini-program tag appears only when source is exactly "miniprogram".
                    if (reservation.source == "miniprogram") {
                        Text(
                            "小程序",
                            style = MaterialTheme.typography.labelSmall,
                            color = brandPrimary,
                        )
                    }
                }

                // Date and meal session go through the ReservationStatus label helpers, followed
                // by the headcount and the table text built by the caller.
                Text(
                    "${ReservationStatus.dateLabel(reservation.reserveDate)} · " +
                        "${ReservationStatus.sessionLabel(reservation.mealSession)} · " +
                        "${reservation.headcount} 人 · $tableText",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkPrimary,
                )

                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A positive depositCents shows the amount formatted by Money.format together
                    // with the deposit status label. Zero or a negative value shows the no-deposit
                    // text, and no status label is shown in that case.
                    val depositText = if (reservation.depositCents > 0) {
                        "订金 ${Money.format(reservation.depositCents)} · " +
                            ReservationStatus.depositStatusLabel(reservation.depositStatus)
                    } else {
                        "无订金"
                    }
                    Text(
                        depositText,
                        style = MaterialTheme.typography.labelMedium,
                        color = inkSecondary,
                    )
                    // The preference text appears only when it is not blank, and it is limited to
                    // one line so a long preference cannot push the deposit text out of view.
                    if (reservation.tablePreference.isNotBlank()) {
                        Text(
                            "偏好：${reservation.tablePreference}",
                            style = MaterialTheme.typography.labelMedium,
                            color = inkSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // The effective status decides which reason is shown: rejectReason for rejected
                // and cancelReason for cancelled. Any other status gives an empty string, which
                // the check below hides.
                val extraReason = when (effective) {
                    "rejected" -> reservation.rejectReason
                    "cancelled" -> reservation.cancelReason
                    else -> ""
                }
                if (extraReason.isNotBlank()) {
                    Text(
                        "原因：$extraReason",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Right column of the row. The status pill and dish progress are aligned to the end
            // edge.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The label and tone both come from the effective status, so the pill always
                // matches the reason logic above.
                StatusPill(
                    text = ReservationStatus.label(effective),
                    tone = ReservationStatus.tone(effective),
                )
                // Dish progress appears only when the reservation has dishes. The text shows the
                // pair's first and second values separated by a slash.
                if (reservation.dishes.isNotEmpty()) {
                    val progress = ReservationStatus.dishProgress(reservation)
                    Text(
                        "菜品 ${progress?.first}/${progress?.second}",
                        style = MaterialTheme.typography.labelSmall,
                        color = inkSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Reuses RetryBanner with a close label, with its action wired to dismissal instead of a retry.
 */
@Composable
private fun DismissibleErrorBanner(message: String, onDismiss: () -> Unit) {
    RetryBanner(message = message, onRetry = onDismiss, actionLabel = "关闭")
}
