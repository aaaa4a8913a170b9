/*
 * Builds the Compose screen for creating a reservation and connects it to ReservationViewModel.
 * The route collects the view model's state and passes it down into a stateless screen, and every
 * user action goes back up as a view model method reference. The screen lays out a header, message
 * banners, a scrolling left pane for meal, member and dish details, a right pane for tables and
 * deposit, and a bottom save bar. Only two things are held locally in composition: whether the
 * dish picker is open and the picker's search text. All draft data comes from ReservationUiState.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.ui.common.PrimaryActionBar
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Connects ReservationViewModel to ReservationCreateScreen and turns a newly created reservation
 * id into a single call to onCreated.
 */
@Composable
fun ReservationCreateRoute(
    viewModel: ReservationViewModel,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates are not collected while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on createdReservationId, so the effect restarts whenever the id changes. The id is
    // captured in `it` before consumeCreated runs, so onCreated still receives it even if
    // consuming the id changes the state.
    LaunchedEffect(state.createdReservationId) {
        state.createdReservationId?.let {
            viewModel.consumeCreated()
            onCreated(it)
        }
    }

    // Each callback is a method reference on the view model, so the screen receives only state and
    // lambdas and never holds the view model.
    ReservationCreateScreen(
        state = state,
        onBack = onBack,
        onDate = viewModel::onDraftDate,
        onSession = viewModel::onDraftSession,
        onContactName = viewModel::onContactName,
        onContactPhone = viewModel::onContactPhone,
        onArrivalTime = viewModel::onArrivalTime,
        onHeadcount = viewModel::onHeadcount,
        onNote = viewModel::onNote,
        onTablePreference = viewModel::onTablePreference,
        onDepositText = viewModel::onDepositText,
        onClearDeposit = viewModel::clearDeposit,
        onMemberQuery = viewModel::onMemberQuery,
        onSearchMember = viewModel::searchMember,
        onSelectMember = viewModel::selectMember,
        onClearMember = viewModel::clearMember,
        onToggleTable = viewModel::toggleTable,
        onAddDish = viewModel::addDish,
        onDishQty = viewModel::setDishQty,
        onRemoveDish = viewModel::removeDish,
        onSave = viewModel::create,
        onDismissMessages = viewModel::dismissMessages,
    )
}

/**
 * Stateless layout for the reservation draft. Every field value is read from state.draft or other
 * parts of state, and every edit goes out through a callback. The only local state is the
 * dish-picker flag.
 */
@Composable
fun ReservationCreateScreen(
    state: ReservationUiState,
    onBack: () -> Unit,
    onDate: (String) -> Unit,
    onSession: (String) -> Unit,
    onContactName: (String) -> Unit,
    onContactPhone: (String) -> Unit,
    onArrivalTime: (String) -> Unit,
    onHeadcount: (Int) -> Unit,
    onNote: (String) -> Unit,
    onTablePreference: (String) -> Unit,
    onDepositText: (String) -> Unit,
    onClearDeposit: () -> Unit,
    onMemberQuery: (String) -> Unit,
    onSearchMember: () -> Unit,
    onSelectMember: (MemberLookupItemDto) -> Unit,
    onClearMember: () -> Unit,
    onToggleTable: (String) -> Boolean,
    onAddDish: (MenuItemDto) -> Unit,
    onDishQty: (String?, Int) -> Unit,
    onRemoveDish: (String?) -> Unit,
    onSave: () -> Unit,
    onDismissMessages: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses plain remember rather than rememberSaveable, so the picker's open state is kept across
    // recompositions but not across configuration changes.
    val showDishPicker = remember { mutableStateOf(false) }
    val draft = state.draft
    val avail = state.createAvailability
    // Maps the selected table ids to display numbers, using only tables present in the current
    // availability. The result is empty when availability is null. For example, with ids {t1, t3}
    // and tables [t1→A1, t2→A2, t3→B1], the result is [A1, B1], in the order of the availability
    // list rather than the order of selection.
    val selectedTableNumbers =
        avail?.tables?.filter { it.tableId in draft.tableIds }?.map { it.tableNumber }.orEmpty()
    // Recomputed on every recomposition from the dish total and hasDishes, then handed to the
    // deposit section.
    val cap = depositCapCents(draft.dishTotalCents, draft.hasDishes)

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only calls onBack and never touches the draft, so any draft state is left to the
                // view model.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Column(modifier = Modifier.weight(1f)) {
                    Text("新建预订", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // The count uses draft.tableIds.size directly. It therefore includes ids that
                    // are missing from the current availability list, while selectedTableNumbers
                    // leaves those out.
                    Text(
                        "${ReservationStatus.dayHint(draft.date)} · ${ReservationStatus.sessionLabel(draft.session)} · 已选 ${draft.tableIds.size} 桌",
                        style = MaterialTheme.typography.labelMedium,
                        color = inkSecondary,
                    )
                }
            }

            // Both banners are cleared through the same onDismissMessages. The error banner's
            // retry action is wired to dismissal, not to a second save attempt.
            state.notice?.let { TransferNotice(it, onDismissMessages) }
            state.actionError?.let { message ->
                RetryBanner(
                    message = message,
                    onRetry = onDismissMessages,
                    actionLabel = "关闭",
                )
            }

            // Two-pane
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Left: info + member + dishes
                Column(
                    modifier = Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The left pane scrolls as a single column, so all three section cards share
                    // one scroll position.
                    SectionCard(title = "用餐信息") {
                        ReservationFormContent(
                            draft = draft,
                            onDate = onDate,
                            onSession = onSession,
                            state = state,
                            onArrivalTime = onArrivalTime,
                            onContactName = onContactName,
                            onContactPhone = onContactPhone,
                            onHeadcount = onHeadcount,
                            onNote = onNote,
                            onTablePreference = onTablePreference,
                        )
                    }
                    // Searching only happens when onSearchMember fires. Typing alone goes to
                    // onMemberQuery.
                    SectionCard(title = "会员（可选）") {
                        with(
                            ReservationSectionContent(
                                state = state,
                                draft = draft,
                                onMemberQuery = onMemberQuery,
                                onSearchMember = onSearchMember,
                                onClearMember = onClearMember,
                                onSelectMember = onSelectMember,
                            ),
                        ) { invoke() }
                    }
                    // The dialog itself is drawn at the end of this screen. The dishes section only
                    // gets the flag's state, which it sets to open the picker.
                    SectionCard(title = "预点菜品（可选）") {
                        ReservationDishesSectionContent(
                            draft = draft,
                            state = state,
                            onDishQty = onDishQty,
                            onRemoveDish = onRemoveDish,
                            showDishPicker = showDishPicker,
                        )
                    }
                }

                // Right: tables + deposit
                Column(
                    modifier = Modifier.width(430.dp).fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // onToggleTable is passed through unchanged, including its Boolean result,
                    // which this screen never reads.
                    SectionCard(title = "选择桌台（空闲/锁台）") {
                        TableContent(
                            state = state,
                            draft = draft,
                            onToggleTable = onToggleTable,
                            selectedNumbers = selectedTableNumbers,
                        )
                    }
                    // The cap computed above is shown alongside the deposit text, and the deposit
                    // can be cleared separately with onClearDeposit.
                    SectionCard(title = "订金（可选）") {
                        DepositSectionContent(
                            draft = draft,
                            state = state,
                            onDepositText = onDepositText,
                            cap = cap,
                            onClearDeposit = onClearDeposit,
                        )
                    }
                }
            }

            // Disabled while busy, so a second tap cannot start another save while one is in
            // progress. The label and loading indicator follow the same flag.
            PrimaryActionBar(
                primaryLabel = if (state.busy) "保存中…" else "保存预订",
                onPrimary = onSave,
                primaryEnabled = !state.busy,
                loading = state.busy,
            )
        }
    }

    // Dialog opens in its own window, so placing it after the Surface does not affect the screen
    // layout. Adding a dish leaves the dialog open, and only onDismiss closes it.
    if (showDishPicker.value) {
        DishPickerDialog(
            items = state.menuItems,
            loading = state.menuLoading,
            onAdd = onAddDish,
            onDismiss = { showDishPicker.value = false },
        )
    }
}

/**
 * Single-line text field with a label and an optional error message.
 */
@Composable
internal fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A non-null error both turns on error styling and shows the message under the field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        isError = error != null,
        supportingText = if (error != null) {
            { Text(error) }
        } else {
            // Passing null instead of an empty lambda leaves the supporting slot out entirely when
            // there is no error.
            null
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}

/**
 * Searchable dish list in a dialog. Each tap on the add button calls onAdd once with that menu
 * item.
 */
@Composable
private fun DishPickerDialog(
    items: List<MenuItemDto>,
    loading: Boolean,
    onAdd: (MenuItemDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query lives only while the dialog is in composition. Because closing the picker removes
    // the dialog, it reopens with an empty search.
    var query by remember { mutableStateOf("") }
    // Recomputed only when items or query change. The query is trimmed, then matched as a
    // case-insensitive substring of the dish name. A query of "  Tea " matches "Milk tea", and a
    // blank query returns the full list.
    val filtered = remember(items, query) {
        val key = query.trim()
        if (key.isEmpty()) items else items.filter { it.name.contains(key, ignoreCase = true) }
    }
    // usePlatformDefaultWidth is turned off so the Surface's fixed 580dp width applies instead of
    // the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.width(580.dp).heightIn(max = 620.dp),
            shape = MaterialTheme.shapes.large,
            color = cardColor,
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("选择预点菜品", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("搜索菜品名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // The branch order means loading is checked first, so an empty list during loading
                // shows the loading panel rather than the empty panel.
                when {
                    loading -> LoadingPanel(label = "菜单加载中…")
                    filtered.isEmpty() -> EmptyPanel(title = "无匹配菜品")
                    // Explicit receiver: the `items` parameter would shadow LazyListScope.items
                    else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                        // Rows are keyed by id so their identity stays stable as the filter
                        // changes. LazyColumn requires these keys to be unique.
                        this.items(filtered, key = { it.id }) { d ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DishThumb(d)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(d.name, fontWeight = FontWeight.Medium, maxLines = 1)
                                }
                                // Sold-out dishes keep their row but the button is disabled and
                                // shows the sold-out label. An available dish can be added
                                // repeatedly, and each tap calls onAdd again.
                                OutlinedButton(
                                    enabled = d.isAvailable,
                                    onClick = { onAdd(d) },
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                                ) { Text(if (!d.isAvailable) "售罄" else "加入") }
                            }
                        }
                    }
                }
                // Only closes the dialog. Dishes were already sent through onAdd one by one, so
                // there is nothing to confirm here.
                TextButton(onClick = onDismiss) { Text("完成") }
            }
        }
    }
}
