/*
 * Keeps the cashier screen's state in one StateFlow of CashierUiState and changes it only through
 * copy-based updates, so observers always see a whole snapshot. Filter, search and view-mode calls
 * edit that snapshot directly. Table-group actions first check the current snapshot and set a busy
 * flag. They then call the optional group repository on viewModelScope and fold the result back
 * into state. Each coroutine captures sessionEpoch when it starts and ignores its result if the
 * epoch has changed. Group actions do nothing unless groupFeatureEnabled is true, which
 * setGroupFeatureEnabled turns on before refreshing groups.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.ui.tables.canCreateGroup
import cn.obnetix.merchant.ui.tables.isAddableToGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * When groupRepository is null, group writes return before any request is made, though
 * createTableGroup still reports a bad selection first because that check runs before the null
 * check.
 */
class CashierViewModel(
    private val repository: TableRepository,
    private val groupRepository: TableGroupRepository?,
) : ViewModel() {
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state.asStateFlow()
    /**
     * Each group coroutine compares this value with the copy it captured at submit time, and a
     * mismatch makes its callback return without touching state.
     */
    private var sessionEpoch = 0

    fun onEventFilter(eventId: String, eventName: String) {
        _state.update { state ->
            // Choosing the event that is already filtered clears the filter.
            val clearFilter = state.eventFilterId == eventId
            state.copy(
                eventFilterId = if (clearFilter) "" else eventId,
                eventFilterName = if (clearFilter) "" else eventName,
            )
        }
    }

    fun onSearch(query: String) = _state.update { it.copy(search = query) }

    fun onViewMode(mode: TableViewMode) = _state.update { it.copy(viewMode = mode) }

    fun setGroupFeatureEnabled(enabled: Boolean) {
        val current = _state.value
        // Returning early when nothing changes avoids a redundant state emission and, when
        // enabling, a second refreshGroups call.
        if (current.groupFeatureEnabled == enabled) return
        // Disabling resets every group field, busy flags included, so no leftover flag can block
        // group actions after the feature is enabled again.
        if (!enabled) {
            _state.update {
                it.copy(
                    groupFeatureEnabled = false,
                    groups = emptyList(),
                    groupSelectMode = false,
                    selectedTableIds = emptySet(),
                    groupSubmitting = false,
                    groupSubmitError = null,
                    groupTableSubmitting = false,
                    groupClosing = false,
                    updatingGroupId = null,
                )
            }
            return
        }
        // Enabling only sets the flag and asks refreshGroups to load groups, and the selection
        // fields keep their current values.
        _state.update { it.copy(groupFeatureEnabled = true) }
        refreshGroups()
    }

    fun enterGroupSelectMode() {
        if (!_state.value.groupFeatureEnabled) return
        // Entering select mode always starts with an empty selection and clears any earlier group
        // error.
        _state.update {
            it.copy(
                groupSelectMode = true,
                selectedTableIds = emptySet(),
                groupSubmitError = null,
            )
        }
    }

    fun exitGroupSelectMode() {
        _state.update {
            it.copy(
                groupSelectMode = false,
                selectedTableIds = emptySet(),
            )
        }
    }

    fun toggleGroupSelection(tableId: String) {
        val current = _state.value
        if (!current.groupSelectMode) return
        // Unknown ids and tables that are not groupSelectable are ignored without setting an
        // error.
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        if (!table.groupSelectable) return
        // This is a toggle. With {A} selected, tapping A gives {} and tapping B gives {A, B}.
        val next = if (tableId in current.selectedTableIds) {
            current.selectedTableIds - tableId
        } else {
            current.selectedTableIds + tableId
        }
        _state.update { it.copy(selectedTableIds = next, groupSubmitError = null) }
    }

    fun createTableGroup(name: String = "") {
        val current = _state.value
        // While groupSubmitting is true, repeated taps are ignored, so only one create request
        // runs at a time.
        if (!current.groupFeatureEnabled || current.groupSubmitting) return
        if (!canCreateGroup(current.selectedTableIds)) {
            // canCreateGroup decides whether the selection is valid, and on rejection the screen
            // shows an error asking for at least two free tables.
            _state.update { it.copy(groupSubmitError = "请至少选择 2 张空闲桌台") }
            return
        }
        val repository = groupRepository ?: return
        // The ids are copied into a list now, so changes to the selection during the request
        // cannot alter what is sent.
        val requestTableIds = current.selectedTableIds.toList()
        val submittedEpoch = sessionEpoch
        _state.update { it.copy(groupSubmitting = true, groupSubmitError = null) }
        viewModelScope.launch {
            repository.create(tableIds = requestTableIds, name = name)
                .onSuccess {
                    if (submittedEpoch != sessionEpoch) return@onSuccess
                    // On success the screen leaves select mode, clears the selection, and then
                    // reloads groups.
                    _state.update {
                        it.copy(
                            groupSubmitting = false,
                            groupSelectMode = false,
                            selectedTableIds = emptySet(),
                        )
                    }
                    refreshGroups()
                }
                .onFailure { error ->
                    if (submittedEpoch != sessionEpoch) return@onFailure
                    _state.update {
                        it.copy(
                            groupSubmitting = false,
                            groupSubmitError = error.message ?: "创建联台组失败",
                        )
                    }
                }
        }
    }

    fun dismissGroupError() {
        _state.update {
            it.copy(
                groupSubmitError = null,
            )
        }
    }

    fun addTableToGroup(groupId: String, tableId: String) {
        val current = _state.value
        // Adding, removing and closing share the busy flags, so a table change cannot start while
        // another table change or a close is running.
        if (!current.groupFeatureEnabled || current.groupTableSubmitting || current.groupClosing) {
            return
        }
        val repository = groupRepository ?: return
        // The group must exist in the current snapshot, otherwise the call does nothing.
        current.groupById(groupId) ?: return
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        // isAddableToGroup decides eligibility, and the error tells the user to pick a free table
        // that is not already in another group.
        if (!isAddableToGroup(table)) {
            _state.update {
                it.copy(groupSubmitError = "请选择空闲且未加入其他联台组的桌台")
            }
            return
        }
        val submittedEpoch = sessionEpoch
        _state.update {
            it.copy(
                groupTableSubmitting = true,
                groupSubmitError = null,
            )
        }
        viewModelScope.launch {
            repository.addTable(
                groupId = groupId,
                tableId = tableId,
            )
                .onSuccess { updatedGroup ->
                    if (submittedEpoch != sessionEpoch) return@onSuccess
                    // The returned group is merged into the list at once so the UI updates
                    // immediately, and refreshGroups then reloads the full list.
                    _state.update {
                        it.copy(
                            groupTableSubmitting = false,
                            updatingGroupId = null,
                            groups = mergeTableGroupDto(it.groups, updatedGroup),
                        )
                    }
                    refreshGroups()
                }
                .onFailure { error ->
                    if (submittedEpoch != sessionEpoch) return@onFailure
                    _state.update {
                        it.copy(
                            groupTableSubmitting = false,
                            groupSubmitError = error.message ?: "加入联台组失败",
                        )
                    }
                    // Groups are reloaded after a failure as well, so the local list is brought
                    // back in line with the repository.
                    refreshGroups()
                }
        }
    }

    fun removeTableFromGroup(groupId: String, tableId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupTableSubmitting || current.groupClosing) {
            return
        }
        val repository = groupRepository ?: return
        val group = current.groupById(groupId) ?: return
        // The primary table can never be removed, and this is checked locally so no request is
        // sent.
        if (tableId == group.primaryTableId) {
            _state.update {
                it.copy(groupSubmitError = "主桌不能移出联台组")
            }
            return
        }
        // A table id that is not in the current table list is ignored without showing an error.
        if (current.tables.none { it.id == tableId }) return
        val submittedEpoch = sessionEpoch
        _state.update {
            it.copy(
                groupTableSubmitting = true,
                groupSubmitError = null,
            )
        }
        viewModelScope.launch {
            repository.removeTable(
                groupId = groupId,
                tableId = tableId,
            )
                .onSuccess { updatedGroup ->
                    if (submittedEpoch != sessionEpoch) return@onSuccess
                    _state.update {
                        it.copy(
                            groupTableSubmitting = false,
                            updatingGroupId = null,
                            groups = mergeTableGroupDto(it.groups, updatedGroup),
                        )
                    }
                    refreshGroups()
                }
                .onFailure { error ->
                    if (submittedEpoch != sessionEpoch) return@onFailure
                    _state.update {
                        it.copy(
                            groupTableSubmitting = false,
                            groupSubmitError = error.message ?: "移出联台桌失败",
                        )
                    }
                    refreshGroups()
                }
        }
    }

    fun dissolveGroup(groupId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupClosing || current.groupTableSubmitting) {
            return
        }
        val repository = groupRepository ?: return
        val group = current.groupById(groupId) ?: return
        // Dissolving is refused while the group still has unpaid items. For example, itemCount 3
        // sets an error telling the user to check out or cancel the whole group, and no request is
        // made.
        if (group.itemCount > 0) {
            _state.update {
                it.copy(groupSubmitError = "联台组还有未结菜品，请先结账或整组撤台")
            }
            return
        }
        // The repository call is passed as a lambda together with a success message, so dissolve
        // and cancel share the closeGroup path.
        closeGroup(groupId, { repository.dissolve(groupId) }, "已解除联台")
    }

    fun cancelGroup(groupId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupClosing || current.groupTableSubmitting) {
            return
        }
        val repository = groupRepository ?: return
        // Unlike dissolveGroup, cancelling does not check itemCount, so a group that still has
        // items can be cancelled.
        current.groupById(groupId) ?: return
        closeGroup(groupId, { repository.cancel(groupId) }, "联台组已撤台")
    }

}
