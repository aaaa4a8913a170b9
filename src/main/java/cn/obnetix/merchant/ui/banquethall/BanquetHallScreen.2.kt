/*
 * Wraps each piece of banquet-hall screen state, held in a Compose MutableState, in a private
 * getter and setter pair, and loads the screen's data from three repositories. Every getter
 * returns the state's current value and every setter replaces it whole, so any composable reading
 * that state is recomposed after a write. loadBanquetHall runs in the caller's CoroutineScope and
 * fills the halls, events, tables and menu item states one after another. Each failed call is
 * routed to the notice state. The accessors carry no checks, so validating and ordering the writes
 * is left to callers.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetEventTableDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetSettlementPreviewDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The setter replaces the whole set, so changing which zones are expanded means passing a new Set,
 * for example the old set plus or minus one zone name. The read-only Set type gives no way to edit
 * the held value in place.
 */
private fun getExpandedZones(expandedZones: MutableState<Set<String>>): Set<String> = expandedZones.value

private fun setExpandedZones(expandedZones: MutableState<Set<String>>, set: Set<String>) {
    expandedZones.value = set
}

/**
 * The checkout event and preview states are nullable, and these accessors store and return null as
 * is, so callers must handle the null case themselves.
 */
private fun getCheckoutEvent(checkoutEvent: MutableState<BanquetEventDto?>): BanquetEventDto? = checkoutEvent.value

private fun setCheckoutEvent(checkoutEvent: MutableState<BanquetEventDto?>, dto: BanquetEventDto?) {
    checkoutEvent.value = dto
}

private fun getCheckoutPreview(checkoutPreview: MutableState<BanquetSettlementPreviewDto?>): BanquetSettlementPreviewDto? =
    checkoutPreview.value

private fun setCheckoutPreview(checkoutPreview: MutableState<BanquetSettlementPreviewDto?>, dto: BanquetSettlementPreviewDto?) {
    checkoutPreview.value = dto
}

/**
 * The pay type, concession and other checkout text fields are kept as raw strings exactly as
 * given; nothing here trims, parses or checks them.
 */
private fun getPayType(payType: MutableState<String>): String = payType.value

private fun setPayType(payType: MutableState<String>, s: String) {
    payType.value = s
}

private fun getConcession(concession: MutableState<String>): String = concession.value

private fun setConcession(concession: MutableState<String>, s: String) {
    concession.value = s
}

/**
 * The busy flag is a plain Boolean with no guard, so whatever code sets it to true must also set
 * it back to false on every path.
 */
private fun getCheckoutBusy(checkoutBusy: MutableState<Boolean>): Boolean = checkoutBusy.value

private fun setCheckoutBusy(checkoutBusy: MutableState<Boolean>, z: Boolean) {
    checkoutBusy.value = z
}

private fun getCheckoutError(checkoutError: MutableState<String>): String = checkoutError.value

private fun setCheckoutError(checkoutError: MutableState<String>, s: String) {
    checkoutError.value = s
}

private fun getCheckoutConcessionReason(checkoutConcessionReason: MutableState<String>): String =
    checkoutConcessionReason.value

private fun setCheckoutConcessionReason(checkoutConcessionReason: MutableState<String>, s: String) {
    checkoutConcessionReason.value = s
}

private fun getCheckoutInvoiceType(checkoutInvoiceType: MutableState<String>): String = checkoutInvoiceType.value

private fun setCheckoutInvoiceType(checkoutInvoiceType: MutableState<String>, s: String) {
    checkoutInvoiceType.value = s
}

private fun getCheckoutInvoiceTitle(checkoutInvoiceTitle: MutableState<String>): String = checkoutInvoiceTitle.value

private fun setCheckoutInvoiceTitle(checkoutInvoiceTitle: MutableState<String>, s: String) {
    checkoutInvoiceTitle.value = s
}

private fun getCheckoutInvoiceTaxNo(checkoutInvoiceTaxNo: MutableState<String>): String = checkoutInvoiceTaxNo.value

private fun setCheckoutInvoiceTaxNo(checkoutInvoiceTaxNo: MutableState<String>, s: String) {
    checkoutInvoiceTaxNo.value = s
}

private fun getApplyDeposit(applyDeposit: MutableState<Boolean>): Boolean = applyDeposit.value

private fun setApplyDeposit(applyDeposit: MutableState<Boolean>, z: Boolean) {
    applyDeposit.value = z
}

private fun getFinalMemberId(finalMemberId: MutableState<String>): String = finalMemberId.value

private fun setFinalMemberId(finalMemberId: MutableState<String>, s: String) {
    finalMemberId.value = s
}

private fun getCheckoutKey(checkoutKey: MutableState<String>): String = checkoutKey.value

private fun setCheckoutKey(checkoutKey: MutableState<String>, s: String) {
    checkoutKey.value = s
}

private fun getMemberPhoneSuffix(memberPhoneSuffix: MutableState<String>): String = memberPhoneSuffix.value

private fun setMemberPhoneSuffix(memberPhoneSuffix: MutableState<String>, s: String) {
    memberPhoneSuffix.value = s
}

/**
 * Each write swaps in the whole candidate list at once, and an empty list is stored like any
 * other.
 */
private fun getMemberCandidates(memberCandidates: MutableState<List<MemberLookupItemDto>>): List<MemberLookupItemDto> =
    memberCandidates.value

private fun setMemberCandidates(memberCandidates: MutableState<List<MemberLookupItemDto>>, list: List<MemberLookupItemDto>) {
    memberCandidates.value = list
}

private fun getMemberName(memberName: MutableState<String>): String = memberName.value

private fun setMemberName(memberName: MutableState<String>, s: String) {
    memberName.value = s
}

/**
 * The balance is a Long, so the caller must already have folded any fraction into whole units
 * before storing it.
 */
private fun getMemberBalanceCents(memberBalanceCents: MutableState<Long>): Long = memberBalanceCents.value

private fun setMemberBalanceCents(memberBalanceCents: MutableState<Long>, l: Long) {
    memberBalanceCents.value = l
}

private fun getHeadcountTable(headcountTable: MutableState<BanquetEventTableDto?>): BanquetEventTableDto? =
    headcountTable.value

private fun setHeadcountTable(headcountTable: MutableState<BanquetEventTableDto?>, dto: BanquetEventTableDto?) {
    headcountTable.value = dto
}

private fun getHeadcountText(headcountText: MutableState<String>): String = headcountText.value

private fun setHeadcountText(headcountText: MutableState<String>, s: String) {
    headcountText.value = s
}

private fun getDishEvent(dishEvent: MutableState<BanquetEventDto?>): BanquetEventDto? = dishEvent.value

private fun setDishEvent(dishEvent: MutableState<BanquetEventDto?>, dto: BanquetEventDto?) {
    dishEvent.value = dto
}

private fun getMenuItems(menuItems: MutableState<List<MenuItemDto>>): List<MenuItemDto> = menuItems.value

private fun setMenuItems(menuItems: MutableState<List<MenuItemDto>>, list: List<MenuItemDto>) {
    menuItems.value = list
}

private fun getDishMenuItemId(dishMenuItemId: MutableState<String>): String = dishMenuItemId.value

private fun setDishMenuItemId(dishMenuItemId: MutableState<String>, s: String) {
    dishMenuItemId.value = s
}

private fun getDishName(dishName: MutableState<String>): String = dishName.value

private fun setDishName(dishName: MutableState<String>, s: String) {
    dishName.value = s
}

private fun getDishPrice(dishPrice: MutableState<String>): String = dishPrice.value

private fun setDishPrice(dishPrice: MutableState<String>, s: String) {
    dishPrice.value = s
}

private fun getDishQty(dishQty: MutableState<String>): String = dishQty.value

private fun setDishQty(dishQty: MutableState<String>, s: String) {
    dishQty.value = s
}

/**
 * The map is replaced whole on each write. To change one entry's count, pass a copy such as old +
 * (key to newQty), since the read-only Map cannot be edited in place.
 */
private fun getSharedQty(sharedQty: MutableState<Map<String, Int>>): Map<String, Int> = sharedQty.value

private fun setSharedQty(sharedQty: MutableState<Map<String, Int>>, map: Map<String, Int>) {
    sharedQty.value = map
}

private fun getDishKey(dishKey: MutableState<String>): String = dishKey.value

private fun setDishKey(dishKey: MutableState<String>, s: String) {
    dishKey.value = s
}

// Loads halls, events, tables and menu items in turn; each failure is posted as a notice.
private fun loadBanquetHall(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    notice: MutableState<String>,
    events: MutableState<List<BanquetEventDto>>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
) {
    // One coroutine runs all four requests in sequence, and each suspends until its result
    // arrives. The events request therefore starts only after the halls request has finished, and
    // so on down to the menu items.
    scope.launch {
        // A failed halls request does not end the coroutine. Its message goes to setNotice, the
        // later requests still run, and the halls state keeps whatever it held before.
        when (val result = repository.listHalls()) {
            is ApiResult.Ok -> setHalls(halls, result.value)
            else -> setNotice(notice, ErrorMapper.messageOf(result))
        }
        when (val result = repository.listEvents()) {
            is ApiResult.Ok -> setEvents(events, result.value)
            else -> setNotice(notice, ErrorMapper.messageOf(result))
        }
        // Tables come from tableRepository rather than the banquet repository. If this call fails
        // after halls and events succeeded, those results stay applied.
        when (val result = tableRepository.list()) {
            is ApiResult.Ok -> setAllTables(allTables, result.value)
            else -> setNotice(notice, ErrorMapper.messageOf(result))
        }
        // Menu items are requested last, so a slow or failing menu call never holds back the hall,
        // event and table states already set. When several calls fail, notice is given a message
        // for each, in this same order.
        when (val result = menuRepository.items()) {
            is ApiResult.Ok -> setMenuItems(menuItems, result.value)
            else -> setNotice(notice, ErrorMapper.messageOf(result))
        }
    }
}
