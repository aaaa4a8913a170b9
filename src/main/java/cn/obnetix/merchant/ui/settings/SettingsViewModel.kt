/*
 * Holds the settings screen state for the device's cashier terminal and runs the owner actions on
 * it: renaming, binding or unbinding a receipt printer, test printing, deleting and reloading.
 * Each action reads a snapshot of _state, checks the owner flag and its own busy flag, claims an
 * InFlight key, then launches in viewModelScope, writes the result into state and releases the key
 * in finally. Terminals returned by the server always pass through applyTerminal, which hands them
 * to TerminalRepository and into state. Loading goes through refreshOwnerData under a mutex, and
 * restoreTerminal reacts to terminals published by the repository.
 */
package cn.obnetix.merchant.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.Terminal
import cn.obnetix.merchant.data.TerminalRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A null session counts as non-owner, and most actions then return without changing state.
 */
class SettingsViewModel(
  private val session: Session?,
  private val merchant: MerchantRepository,
  private val terminals: TerminalRepository,
) : ViewModel() {

  /**
   * Fixed when the view model is created, so later session changes are not seen here.
   */
  private val isOwner = session?.isOwner == true
  /**
   * True only while refreshOwnerData holds the mutex. restoreTerminal reads it to skip starting a
   * second reload.
   */
  private var refreshInFlight = false

  /**
   * For owners the first state is filled from the repository's current terminal, so a cached
   * terminal shows before any network call.
   */
  private val _state = MutableStateFlow(
    SettingsUiState(
      terminal = if (isOwner) terminals.current.value else null,
      isOwner = isOwner,
      // Owners start in the refreshing state until the first load completes.
      refreshing = isOwner,
      terminalNameInput = if (isOwner) terminals.current.value?.name.orEmpty() else "",
    ),
  )
  val state: StateFlow<SettingsUiState> = _state.asStateFlow()
  /**
   * Makes concurrent refreshOwnerData calls from init, refresh and restoreTerminal run one after
   * another instead of overlapping.
   */
  private val refreshMutex = Mutex()
  /**
   * A false result from begin means that action's key is already held, and the caller returns at
   * once.
   */
  private val inFlight = InFlight()

  init {
    if (isOwner) {
      // Every non-null terminal the repository publishes goes to restoreTerminal. That method
      // ignores it while state already shows a terminal.
      viewModelScope.launch {
        terminals.current.collect { terminal ->
          if (terminal != null) restoreTerminal(terminal)
        }
      }

      // loaded is set and refreshing cleared whether or not the load succeeded. Failures are left
      // in loadError or printersError.
      viewModelScope.launch {
        refreshOwnerData(loadPrinters = true)
        _state.update { it.copy(loaded = true, refreshing = false) }
      }
    } else {
      // Non-owners skip all network work and are marked loaded at once.
      _state.update { it.copy(loaded = true, refreshing = false) }
    }
  }

  fun onTerminalNameChange(value: String) {
    // Editing clears the last success or error so old feedback does not stay next to new input.
    _state.update { it.copy(terminalNameInput = value, actionError = null, successMessage = null) }
  }

  fun saveTerminalName() {
    val current = _state.value
    if (!isOwner || current.savingName) return
    val terminal = current.terminal ?: return
    // Trimming makes whitespace-only input count as empty. For example, "  Front " is saved as
    // "Front".
    val name = current.terminalNameInput.trim()
    if (name.isEmpty()) {
      _state.update { it.copy(actionError = NAME_EMPTY_MESSAGE, successMessage = null) }
      return
    }
    if (name == terminal.name) {
      _state.update { it.copy(actionError = null, successMessage = NAME_UNCHANGED_MESSAGE) }
      return
    }
    // The key is claimed only after validation, so the empty and unchanged messages never block a
    // later save.
    if (!inFlight.begin(KEY_SAVE_NAME)) return
    _state.update { it.copy(savingName = true, actionError = null, successMessage = null) }
    viewModelScope.launch {
      try {
        when (val result = merchant.updateTerminal(terminal.id, name = name)) {
          is ApiResult.Ok -> {
            applyTerminal(result.value.toTerminal())
            // A failed re-read here sets actionError, but the next line still sets the success
            // message, so both can show.
            refreshTerminalFromServer()
            _state.update { it.copy(savingName = false, successMessage = NAME_SAVED_MESSAGE) }
          }
          is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
            _state.update { it.copy(savingName = false, actionError = ErrorMapper.messageOf(result)) }
        }
      } finally {
        inFlight.end(KEY_SAVE_NAME)
      }
    }
  }

  fun bindReceiptPrinter(printerId: String) {
    val current = _state.value
    if (!isOwner || current.bindingPrinter) return
    val terminal = current.terminal ?: return
    // Binding the already-bound printer is a no-op.
    if (terminal.receiptPrinterId == printerId) return
    if (!inFlight.begin(KEY_BIND_PRINTER)) return
    _state.update { it.copy(bindingPrinter = true, actionError = null, successMessage = null) }
    viewModelScope.launch {
      try {
        // A blank printerId is sent as is. The success message below reads it as an unbind, so ""
        // gives PRINTER_UNBOUND_MESSAGE.
        when (val result = merchant.updateTerminal(terminal.id, receiptPrinterId = printerId)) {
          is ApiResult.Ok -> {
            applyTerminal(result.value.toTerminal())
            refreshTerminalFromServer()
            _state.update {
              it.copy(
                bindingPrinter = false,
                successMessage = if (printerId.isBlank()) PRINTER_UNBOUND_MESSAGE else PRINTER_BOUND_MESSAGE,
              )
            }
          }
          is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
            _state.update { it.copy(bindingPrinter = false, actionError = ErrorMapper.messageOf(result)) }
        }
      } finally {
        inFlight.end(KEY_BIND_PRINTER)
      }
    }
  }

  fun testPrint() {
    val current = _state.value
    if (!isOwner || current.testingPrint) return
    // A missing terminal and a terminal with no printer both become "", so both give the
    // missing-printer message.
    val printerId = current.terminal?.receiptPrinterId.orEmpty()
    if (printerId.isBlank()) {
      _state.update { it.copy(actionError = PRINTER_MISSING_MESSAGE, successMessage = null) }
      return
    }
    if (!inFlight.begin(KEY_TEST_PRINT)) return
    _state.update { it.copy(testingPrint = true, actionError = null, successMessage = null) }
    viewModelScope.launch {
      try {
        when (val result = merchant.testPrint(printerId)) {
          is ApiResult.Ok -> _state.update { it.copy(testingPrint = false, successMessage = TEST_PRINT_SENT_MESSAGE) }
          is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
            _state.update { it.copy(testingPrint = false, actionError = ErrorMapper.messageOf(result)) }
        }
      } finally {
        inFlight.end(KEY_TEST_PRINT)
      }
    }
  }

  fun requestDeleteTerminal() {
    val current = _state.value
    if (!isOwner || current.terminal == null || current.deletingTerminal) return
    // Only opens the confirmation. Deleting needs confirmDeleteTerminal while confirmingDelete is
    // true.
    _state.update { it.copy(confirmingDelete = true, actionError = null, successMessage = null) }
  }

  fun dismissDeleteTerminal() {
    // The dialog cannot be dismissed while a delete request is running.
    if (_state.value.deletingTerminal) return
    _state.update { it.copy(confirmingDelete = false) }
  }

  fun confirmDeleteTerminal() {
    val current = _state.value
    // Deleting without going through requestDeleteTerminal first does nothing.
    if (!isOwner || !current.confirmingDelete || current.deletingTerminal) return
    val terminal = current.terminal ?: return
    if (!inFlight.begin(KEY_DELETE_TERMINAL)) return
    _state.update { it.copy(confirmingDelete = false, deletingTerminal = true, actionError = null, successMessage = null) }
    viewModelScope.launch {
      try {
        when (val result = merchant.deleteTerminal(terminal.id)) {
          is ApiResult.Ok -> {
            // After the server deletes the terminal, the repository is asked to drop it and get a
            // replacement once, and an Ok result becomes the new terminal.
            val replacement = terminals.invalidateAndRetryOnce()
            if (replacement is ApiResult.Ok) {
              applyTerminal(replacement.value)
              _state.update { it.copy(deletingTerminal = false, loadError = null, successMessage = TERMINAL_DELETED_MESSAGE) }
            } else {
              // Re-registration failed: drop the deleted terminal from the screen
              // and report the failure as a load error.
              _state.update {
                // Setting terminal to null lets restoreTerminal's guard pass again, so a terminal
                // published later by the repository is shown and reloaded.
                it.copy(
                  terminal = null,
                  loadError = "$TERMINAL_DELETED_PREFIX${ErrorMapper.messageOf(replacement)}",
                  terminalNameInput = "",
                  deletingTerminal = false,
                  actionError = null,
                )
              }
            }
          }
          is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
            _state.update { it.copy(deletingTerminal = false, actionError = ErrorMapper.messageOf(result)) }
        }
      } finally {
        inFlight.end(KEY_DELETE_TERMINAL)
      }
    }
  }

  fun refresh() {
    // KEY_REFRESH lets only one pull-to-refresh run at a time, and non-owners are ignored.
    if (!isOwner || !inFlight.begin(KEY_REFRESH)) return
    viewModelScope.launch {
      try {
        // Old load and printer errors are cleared first, so only failures from this run remain.
        _state.update { it.copy(refreshing = true, loadError = null, printersError = null) }
        refreshOwnerData(loadPrinters = true)
        _state.update { it.copy(loaded = true, refreshing = false) }
      } finally {
        inFlight.end(KEY_REFRESH)
      }
    }
  }

  private suspend fun refreshOwnerData(loadPrinters: Boolean) {
    refreshMutex.withLock {
      if (!isOwner) return
      refreshInFlight = true
      try {
        // Register a terminal only when none exists yet.
        if (terminals.current.value == null) {
          // When registration fails, the method returns before listing terminals or printers, so
          // printer state stays as it was.
          when (val registered = terminals.register()) {
            is ApiResult.Ok -> applyTerminal(registered.value)
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> {
              _state.update { it.copy(loadError = ErrorMapper.messageOf(registered)) }
              // Returning inside withLock still releases the mutex and runs the finally that
              // resets refreshInFlight.
              return
            }
          }
        }
        val currentId = terminals.current.value?.id
        when (val list = merchant.listTerminals()) {
          is ApiResult.Ok -> {
            // When the current id is not in the server list, nothing is applied and the shown
            // terminal stays.
            list.value.firstOrNull { it.id == currentId }?.toTerminal()?.let(::applyTerminal)
          }
          is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
            _state.update { it.copy(loadError = ErrorMapper.messageOf(list)) }
        }
        if (loadPrinters) {
          when (val printers = merchant.listPrinters()) {
            is ApiResult.Ok -> _state.update {
              it.copy(
                printers = printers.value.map { p -> PrinterOption(p.id, p.name, p.deviceId) },
                printersLoaded = true,
                printersError = null,
              )
            }
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> onPrintersFailed(printers)
          }
        }
      } finally {
        refreshInFlight = false
      }
    }
  }

  /**
   * The same message goes to loadError and printersError, and printersLoaded is reset so the
   * picker can show the failure.
   */
  private fun onPrintersFailed(result: cn.obnetix.merchant.core.ApiResult<*>) {
    val message = ErrorMapper.messageOf(result)
    _state.update {
      it.copy(
        loadError = message,
        printersLoaded = false,
        printersError = message,
      )
    }
  }

  /**
   * Keeps unsaved edits. The name input follows the new terminal only if it still equals the old
   * name. With old "A", input "A" and new "B" the input becomes "B", but input "Draft" stays.
   */
  private fun applyTerminal(terminal: Terminal) {
    if (!isOwner) return
    terminals.adopt(terminal)
    _state.update { current ->
      val previousName = current.terminal?.name.orEmpty()
      current.copy(
        terminal = terminal,
        terminalNameInput = if (current.terminalNameInput == previousName) {
          terminal.name
        } else {
          current.terminalNameInput
        },
      )
    }
  }

  /**
   * Used after save and bind. Failures show as actionError, because the action itself already
   * succeeded.
   */
  private suspend fun refreshTerminalFromServer() {
    val currentId = terminals.current.value?.id
    when (val list = merchant.listTerminals()) {
      is ApiResult.Ok -> list.value.firstOrNull { it.id == currentId }?.toTerminal()?.let(::applyTerminal)
      is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse ->
        _state.update { it.copy(actionError = ErrorMapper.messageOf(list)) }
    }
  }

  /**
   * Runs only when no terminal is shown yet, for example at first publish or after a failed
   * re-registration.
   */
  internal suspend fun restoreTerminal(terminal: Terminal) {
    if (_state.value.terminal != null) return
    // Show the terminal right away, then reload owner data unless a refresh is already running.
    _state.update {
      it.copy(
        terminal = terminal,
        loadError = null,
        terminalNameInput = terminal.name,
        actionError = null,
      )
    }
    // refreshInFlight is read outside the mutex. A refresh that is only waiting for the lock still
    // counts as not running, so the reload then runs after it.
    if (!refreshInFlight) refreshOwnerData(loadPrinters = true)
  }

  companion object {
    /**
     * Each action has its own key, so different actions can overlap but the same action cannot run
     * twice at once.
     */
    private const val KEY_REFRESH = "settings-refresh"
    private const val KEY_SAVE_NAME = "settings-save-name"
    private const val KEY_BIND_PRINTER = "settings-bind-printer"
    private const val KEY_TEST_PRINT = "settings-test-print"
    private const val KEY_DELETE_TERMINAL = "settings-delete-terminal"
    /**
     * User-facing texts are public so the screen and tests can match against them.
     */
    const val NAME_EMPTY_MESSAGE = "收银端名称不能为空"
    const val NAME_UNCHANGED_MESSAGE = "收银端名称没有变化"
    const val NAME_SAVED_MESSAGE = "收银端名称已保存"
    const val TEST_PRINT_SENT_MESSAGE = "测试打印已发送，请检查打印机"
    const val PRINTER_BOUND_MESSAGE = "结账票打印机已更新"
    const val PRINTER_UNBOUND_MESSAGE = "已解绑，本机结账票将使用门店级打印机"
    const val PRINTER_MISSING_MESSAGE = "请先为本机绑定结账票打印机，再测试打印"
    const val TERMINAL_DELETED_MESSAGE = "收银端已删除，已重新注册为新收银端"
    const val TERMINAL_DELETED_PREFIX = "收银端已删除，但重新注册失败："
  }
}
