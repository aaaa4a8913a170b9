/*
 * Helpers for a banquet hall screen that read and write Compose MutableState holders and start
 * repository calls on a caller-supplied CoroutineScope. The checkout path starts in openCheckout,
 * which resets every checkout field, issues a fresh request key and launches the settlement
 * preview. submitScanCode then reads the chosen event and the loaded preview, works out the
 * amounts and sends the scan checkout. On success it clears the checkout and the selection and
 * calls load. checkoutBusy is shared between the two, so only one scan is in flight at a time.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetScanCheckoutBody
import cn.obnetix.merchant.data.BanquetSettlementPreviewDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a scan-code checkout for the event held in checkoutEvent, using the amounts from
 * checkoutPreview and the form fields.
 */
internal fun submitScanCode(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    checkoutEvent: MutableState<BanquetEventDto?>,
    checkoutPreview: MutableState<BanquetSettlementPreviewDto?>,
    checkoutKey: MutableState<String>,
    checkoutBusy: MutableState<Boolean>,
    checkoutError: MutableState<String>,
    concession: MutableState<String>,
    checkoutConcessionReason: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    finalMemberId: MutableState<String>,
    code: String,
) {
    val event = checkoutEvent.value
    val preview = checkoutPreview.value
    // Returns silently on a blank code, on missing event or preview, or while a checkout is in
    // flight. The preview is null until it has loaded after openCheckout. Busy is set before the
    // coroutine starts, so a second scan that arrives immediately is rejected.
    if (code.isBlank() || event == null || preview == null || checkoutBusy.value) return
    checkoutBusy.value = true
    scope.launch {
        // An empty or unparsable concession counts as zero cents.
        val concessionCents = Money.parseYuan(concession.value) ?: 0L
        // The deposit can cover at most what remains after the concession.
        val deposit =
            if (applyDeposit.value) minOf(preview.depositAvailableCents, (preview.grossCents - concessionCents).coerceAtLeast(0L)) else 0L
        // For example, gross 10000, concession 1500 and 20000 of deposit with applyDeposit give
        // deposit = min(20000, 8500) = 8500 and payable 0. Without applyDeposit the payable is
        // 8500. A concession of 12000 gives deposit 0 and payable 0, never a negative amount.
        val payable = (preview.grossCents - concessionCents - deposit).coerceAtLeast(0L)
        // The reason is sent only when the concession is positive, and a blank member id becomes
        // null. clientRequestId reuses checkoutKey, which changes only in openCheckout, so a retry
        // after a failure carries the same key.
        when (
            val result = repository.checkoutScan(
                event.id,
                BanquetScanCheckoutBody(
                    concessionCents = concessionCents,
                    concessionReason = if (concessionCents > 0) checkoutConcessionReason.value else "",
                    expectedPayableCents = payable,
                    memberId = finalMemberId.value.ifBlank { null },
                    applyDeposit = applyDeposit.value,
                    depositApplyCents = if (applyDeposit.value) preview.depositAvailableCents else 0L,
                    clientRequestId = checkoutKey.value,
                    scanCode = code,
                ),
            )
        ) {
            is ApiResult.Ok -> {
                // The message shows the paidCents returned by the server, not the locally computed
                // payable.
                notice.value = "扫码收款成功，实收 ${Money.format(result.value.paidCents)}"
                // Clearing the event and the preview closes the checkout. It also makes the guard
                // above reject further scans until openCheckout runs again.
                checkoutEvent.value = null
                checkoutPreview.value = null
                selected.value = null
                load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
            }
            else -> checkoutError.value = "扫码收款失败：${ErrorMapper.messageOf(result)}"
        }
        // Runs after both the success and the failure branch, so the cashier can scan again after
        // an error.
        checkoutBusy.value = false
    }
}

/**
 * Fetches the event by id into selected. On failure only notice changes and the current selection
 * stays.
 */
internal fun openEvent(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    notice: MutableState<String>,
    selected: MutableState<BanquetEventDto?>,
    id: String,
) {
    scope.launch {
        when (val result = repository.event(id)) {
            is ApiResult.Ok -> selected.value = result.value
            else -> notice.value = ErrorMapper.messageOf(result)
        }
    }
}

/**
 * Launches runAction1 in a coroutine so a non-suspending caller can start it, passing the same
 * state holders in runAction1's argument order.
 */
private fun startAction1(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        runAction1(
            repository,
            cur,
            notice,
            selected,
            scope,
            tableRepository,
            menuRepository,
            halls,
            events,
            allTables,
            menuItems,
        )
    }
}

/**
 * Same wrapper as startAction1, but for runAction2.
 */
private fun startAction2(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        runAction2(
            repository,
            cur,
            notice,
            selected,
            scope,
            tableRepository,
            menuRepository,
            halls,
            events,
            allTables,
            menuItems,
        )
    }
}

/**
 * Same wrapper for runAction3, which receives only the selection and notice state.
 */
private fun startAction3(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    selected: MutableState<BanquetEventDto?>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        runAction3(
            repository,
            cur,
            notice,
            scope,
            selected,
        )
    }
}

/**
 * Targets the add-table form at cur, clears any previous table choice and defaults the mode to
 * "shared".
 */
private fun openAddTable(
    cur: BanquetEventDto,
    addTableEvent: MutableState<BanquetEventDto?>,
    addTableId: MutableState<String>,
    addMode: MutableState<String>,
) {
    addTableEvent.value = cur
    addTableId.value = ""
    addMode.value = "shared"
}

/**
 * Each time the dish form opens it gets a new random dishKey. The quantity defaults to "1" and
 * per-table shared quantities are emptied, so no values carry over from an earlier dish.
 */
private fun resetDishForm(
    cur: BanquetEventDto,
    dishEvent: MutableState<BanquetEventDto?>,
    dishKey: MutableState<String>,
    dishName: MutableState<String>,
    dishPrice: MutableState<String>,
    dishMenuItemId: MutableState<String>,
    dishQty: MutableState<String>,
    sharedQty: MutableState<Map<String, Int>>,
) {
    dishEvent.value = cur
    dishKey.value = UUID.randomUUID().toString()
    dishMenuItemId.value = ""
    dishName.value = ""
    dishPrice.value = ""
    dishQty.value = "1"
    sharedQty.value = emptyMap()
}

/**
 * Resets every checkout field to its default before any request is made, so values from an earlier
 * event cannot leak into this one.
 */
private fun openCheckout(
    cur: BanquetEventDto,
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    checkoutEvent: MutableState<BanquetEventDto?>,
    checkoutKey: MutableState<String>,
    checkoutPreview: MutableState<BanquetSettlementPreviewDto?>,
    payType: MutableState<String>,
    concession: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    finalMemberId: MutableState<String>,
    memberName: MutableState<String>,
    memberBalanceCents: MutableState<Long>,
    memberPhoneSuffix: MutableState<String>,
    memberCandidates: MutableState<List<String>>,
    checkoutError: MutableState<String>,
    notice: MutableState<String>,
    checkoutConcessionReason: MutableState<String>,
    checkoutInvoiceType: MutableState<String>,
    checkoutInvoiceTitle: MutableState<String>,
    checkoutInvoiceTaxNo: MutableState<String>,
) {
    checkoutEvent.value = cur
    checkoutKey.value = UUID.randomUUID().toString()
    // The preview is nulled first. submitScanCode refuses to run until runCheckoutPreview provides
    // a new one.
    checkoutPreview.value = null
    payType.value = "cash"
    concession.value = "0"
    applyDeposit.value = false
    checkoutError.value = ""
    finalMemberId.value = ""
    memberName.value = ""
    memberBalanceCents.value = 0L
    memberPhoneSuffix.value = ""
    memberCandidates.value = emptyList()
    checkoutConcessionReason.value = "顾客要求"
    checkoutInvoiceType.value = "personal"
    checkoutInvoiceTitle.value = ""
    checkoutInvoiceTaxNo.value = ""
    // The preview is launched only after all the resets, so it runs against a clean form.
    scope.launch { runCheckoutPreview(repository, cur, checkoutPreview, notice) }
}
