/*
 * Wraps each piece of the banquet hall screen's Compose state in a private pair of read and write
 * functions over MutableState. Every read returns the holder's current value, and every write
 * replaces that value outright. The helpers keep no state of their own: the MutableState objects
 * are passed in, so whoever creates them owns them and sets their starting values. Kotlin's
 * file-private visibility means only this file can call them. Because each write assigns value,
 * Compose invalidates anything that read that state, and it recomposes.
 */
package cn.obnetix.merchant.ui.banquethall

import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallTableDto
import cn.obnetix.merchant.data.BanquetZoneDto
import cn.obnetix.merchant.data.TableDto

// Each helper reads or writes one piece of the banquet hall route's mutable state.

private fun readHalls(h: androidx.compose.runtime.MutableState<List<BanquetHallDto>>) = h.value
/**
 * The list is replaced whole, never edited in place. To add a hall, pass a new list, such as
 * readHalls(h) + newHall. An empty list is stored as given, with no filtering.
 */
private fun writeHalls(h: androidx.compose.runtime.MutableState<List<BanquetHallDto>>, v: List<BanquetHallDto>) { h.value = v }
private fun readEvents(e: androidx.compose.runtime.MutableState<List<BanquetEventDto>>) = e.value
private fun writeEvents(e: androidx.compose.runtime.MutableState<List<BanquetEventDto>>, v: List<BanquetEventDto>) { e.value = v }
/**
 * All tables form one flat list, kept apart from any hall or zone. Callers filter it themselves,
 * since this pair only hands back what was last written.
 */
private fun readAllTables(t: androidx.compose.runtime.MutableState<List<TableDto>>) = t.value
private fun writeAllTables(t: androidx.compose.runtime.MutableState<List<TableDto>>, v: List<TableDto>) { t.value = v }
/**
 * Null is a valid value here. It means no event is selected, and writeSelected(s, null) clears the
 * selection.
 */
private fun readSelected(s: androidx.compose.runtime.MutableState<BanquetEventDto?>) = s.value
private fun writeSelected(s: androidx.compose.runtime.MutableState<BanquetEventDto?>, v: BanquetEventDto?) { s.value = v }
/**
 * A null notice and an empty string are stored as two different values. These helpers do not treat
 * them the same, so the caller decides what counts as no notice.
 */
private fun readNotice(s: androidx.compose.runtime.MutableState<String?>) = s.value
private fun writeNotice(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun readHallName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeHallName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }

/**
 * A plain flag. Only the state passed in is flipped, so two screens sharing one holder would see
 * the same value.
 */
private fun readShowHall(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeShowHall(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }
/**
 * The nullable hall records which hall the zone form is aimed at. Null means that form has no
 * target.
 */
private fun readZoneHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeZoneHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readZoneName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeZoneName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The assign hall and assign zone text are separate holders. Writing one never resets the other,
 * so a caller that changes the hall must clear the zone itself if it needs that.
 */
private fun readAssignHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeAssignHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readAssignZone(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeAssignZone(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }

/**
 * A Set drops duplicates: writeChecked(s, setOf("a", "a", "b")) stores two ids. Adding "c" to
 * {"a","b"} means writing readChecked(s) + "c", which makes a new three-element set.
 */
private fun readChecked(s: androidx.compose.runtime.MutableState<Set<String>>) = s.value
private fun writeChecked(s: androidx.compose.runtime.MutableState<Set<String>>, v: Set<String>) { s.value = v }
/**
 * The event form keeps its hall, name, date, session, headcount and table ids in separate holders.
 * Each write changes only its own field, so resetting the form means writing every holder.
 */
private fun readEventHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeEventHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readEventName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readEventDate(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventDate(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readEventSession(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventSession(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The headcount is held as raw text. A blank or non-numeric entry, such as "12a", is stored
 * unchanged, because no parsing or range check happens here.
 */
private fun readEventHeadcount(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventHeadcount(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The table ids chosen for the event form live in their own set, apart from the checked set above.
 * Writing one never affects the other.
 */
private fun readEventTableIds(s: androidx.compose.runtime.MutableState<Set<String>>) = s.value
private fun writeEventTableIds(s: androidx.compose.runtime.MutableState<Set<String>>, v: Set<String>) { s.value = v }
/**
 * The reservation id and member id are nullable strings. Null means nothing is linked, and it
 * stays different from an empty string.
 */
private fun readEventReservationId(s: androidx.compose.runtime.MutableState<String?>) = s.value
private fun writeEventReservationId(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun readEventMemberId(s: androidx.compose.runtime.MutableState<String?>) = s.value
private fun writeEventMemberId(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
/**
 * The reservation options are replaced as a whole list. Writing an empty list leaves no options to
 * read.
 */
private fun readReservationOptions(r: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.ReservationDto>>) = r.value
private fun writeReservationOptions(r: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.ReservationDto>>, v: List<cn.obnetix.merchant.data.ReservationDto>) { r.value = v }

/**
 * The add-table flow keeps its event, table id and mode in separate nullable holders. Null in any
 * of them means that part is unset, and the caller must clear all three to reset the flow.
 */
private fun readAddTableEvent(e: androidx.compose.runtime.MutableState<BanquetEventDto?>) = e.value
private fun writeAddTableEvent(e: androidx.compose.runtime.MutableState<BanquetEventDto?>, v: BanquetEventDto?) { e.value = v }
private fun readAddTableId(s: androidx.compose.runtime.MutableState<String?>) = s.value
private fun writeAddTableId(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
/**
 * The mode is an unrestricted nullable string. These helpers accept any text, so checking the
 * value is up to the caller.
 */
private fun readAddMode(s: androidx.compose.runtime.MutableState<String?>) = s.value
private fun writeAddMode(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
/**
 * History entries and the flag that shows them are separate. Setting the flag never loads entries,
 * and writing entries never shows them.
 */
private fun readHistory(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetHistoryDto>>) = h.value
private fun writeHistory(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetHistoryDto>>, v: List<cn.obnetix.merchant.data.BanquetHistoryDto>) { h.value = v }
private fun readShowHistory(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeShowHistory(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }

/**
 * Invoice work is aimed at a history entry, not a live event. Null means no invoice dialog target
 * is set.
 */
private fun readInvoiceEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>) = h.value
private fun writeInvoiceEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>, v: cn.obnetix.merchant.data.BanquetHistoryDto?) { h.value = v }
private fun readInvoiceTitle(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTitle(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readInvoiceTaxNo(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTaxNo(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The title type is free text, like the title and tax number. No value is checked against a fixed
 * set here.
 */
private fun readInvoiceTitleType(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTitleType(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The busy flag is only stored. Nothing here stops a second write while it is true, so the caller
 * has to read it before starting work.
 */
private fun readInvoiceBusy(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeInvoiceBusy(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }
/**
 * The invoice list is replaced in full on each write, so a new list must include any items that
 * should remain.
 */
private fun readInvoiceItems(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetInvoiceDto>>) = h.value
private fun writeInvoiceItems(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetInvoiceDto>>, v: List<cn.obnetix.merchant.data.BanquetInvoiceDto>) { h.value = v }

/**
 * The member fix flow pairs a target history entry with the phone text. Writing the phone does not
 * clear the candidates, so stale lookup results stay until replaced.
 */
private fun readMemberFixEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>) = h.value
private fun writeMemberFixEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>, v: cn.obnetix.merchant.data.BanquetHistoryDto?) { h.value = v }
private fun readMemberFixPhone(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeMemberFixPhone(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * Candidates are replaced as a list. Writing an empty list means the next read shows no matches.
 */
private fun readMemberFixCandidates(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.MemberLookupItemDto>>) = h.value
private fun writeMemberFixCandidates(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.MemberLookupItemDto>>, v: List<cn.obnetix.merchant.data.MemberLookupItemDto>) { h.value = v }

/**
 * Renaming a hall and deleting a hall use separate targets. Setting one leaves the other
 * untouched, so both can be non-null at once unless the caller clears one.
 */
private fun readHallRenameTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>) = target.value
private fun writeHallRenameTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>, value: BanquetHallDto?) { target.value = value }
private fun readHallRenameName(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun writeHallRenameName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readDeleteHallTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>) = target.value
private fun writeDeleteHallTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>, value: BanquetHallDto?) { target.value = value }
/**
 * The zone target is a Pair that keeps the owning hall with the zone. Null means no zone is
 * targeted.
 */
private fun readZoneRenameTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>) = target.value
private fun writeZoneRenameTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>, value: Pair<BanquetHallDto, BanquetZoneDto>?) { target.value = value }
private fun readZoneRenameName(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun writeZoneRenameName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
/**
 * Deleting a zone uses its own Pair holder, separate from the rename target, with the same rule
 * that null clears it.
 */
private fun readDeleteZoneTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>) = target.value
private fun writeDeleteZoneTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>, value: Pair<BanquetHallDto, BanquetZoneDto>?) { target.value = value }
/**
 * The Triple keeps the hall, zone and table together, so whoever reads it gets all three ids
 * without a lookup. Null means no table is being managed.
 */
private fun readTableManageTarget(target: androidx.compose.runtime.MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>) = target.value
private fun writeTableManageTarget(target: androidx.compose.runtime.MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>, value: Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?) { target.value = value }
