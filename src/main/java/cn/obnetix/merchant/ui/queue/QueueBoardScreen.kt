/*
 * Renders a queue board inside the rail scaffold and keeps it up to date. The route builds a
 * QueueBoardViewModel from the order-query repository, collects its state and the current
 * terminal, and hands that state to QueueBoardRouteContent. A coroutine asks the view model for a silent
 * refresh every ten seconds for as long as the composable stays in composition. BoardColumn shows
 * one list of items, and each item's button reports the item id and the column's fixed
 * next-progress value to its caller.
 */
package cn.obnetix.merchant.ui.queue

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.QueueBoardItemDto
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlinx.coroutines.delay

/**
 * 叫号屏：多列看板，每 10 秒静默刷新一次，并在显示期间保持屏幕常亮。
 * 走 [QueueBoardViewModel]。
 */
@Composable
fun QueueBoardRoute(
    session: Session?,
    terminalRepository: TerminalRepository,
    orderQueryRepository: OrderQueryRepository,
    onOpenTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The factory only runs when no view model is stored for this owner yet, so the repository
    // passed on later recompositions is not used.
    val vm: QueueBoardViewModel = viewModel(
        factory = viewModelFactory {
            initializer { QueueBoardViewModel(orderQueryRepository) }
        },
    )
    val state = vm.state.collectAsStateWithLifecycle()
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    // The safe cast yields null when the context is not an Activity, and the keep-screen-on step
    // below then does nothing.
    val activity = LocalContext.current as? Activity
    // Keyed on the activity, so the flag is added once per activity instance rather than on every
    // recomposition.
    DisposableEffect(activity) {
        activity?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // The delay comes before each refresh, so the first silent refresh happens ten seconds after
    // entry. The loop ends when the effect leaves composition or a new vm key restarts it.
    LaunchedEffect(vm) {
        while (true) {
            delay(10_000L)
            vm.refresh(silent = true)
        }
    }
    // The Orders rail entry is marked active while this board is shown.
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Orders,
        onTables = onOpenTables,
        onOrders = onOpenOrders,
        onSettings = onOpenSettings,
        onFastFood = onOpenFastFood,
    ) { modifier ->
        Surface(modifier = modifier.fillMaxSize(), color = bgColor) {
            QueueBoardRouteContent(vm, state)
        }
    }
}

/** 看板的一列：标题 + 条目列表，每条带一个推进到 [nextProgress] 的按钮。 */
@Composable
internal fun BoardColumn(
    title: String,
    items: List<QueueBoardItemDto>,
    buttonText: String,
    nextProgress: String,
    actionId: String?,
    onAdvance: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = inkPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list shows placeholder text built from the title instead of a LazyColumn.
        if (items.isEmpty()) {
            Text(
                text = "\u6682\u65e0$title",
                modifier = Modifier.padding(vertical = 24.dp),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying rows by item id keeps each row's state tied to its item when a refresh
                // reorders the list.
                items(items, key = { it.id }) { item ->
                    // 正在处理的条目禁用按钮，避免重复提交
                    Button(
                        onClick = { onAdvance(item.id, nextProgress) },
                        enabled = actionId != item.id,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // 按钮上带取餐号，出餐时看得出是哪一单。
                        Text(text = "${item.queueNumber}号 · $buttonText")
                    }
                }
            }
        }
    }
}
