/*
 * Holds one immutable snapshot of everything the reservation screen shows: the day's list, the
 * detail drawer, the create flow with its deposit step, and the invite sheet. Every field has a
 * default, so an empty instance is a valid starting state, with the date set to today from
 * BeijingTime and the session set to "lunch". The nested class also settles which status to
 * display for each reservation.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.NativeDepositResultDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.ReservationGuestViewDto
import cn.obnetix.merchant.data.ReservationInviteDto
import java.time.Instant

/**
 * UI state of the reservation screen: the list, the detail drawer, the create flow and the invite sheet.
 */
data class ReservationUiState(
    val date: String = BeijingTime.today().toString(),
    val session: String = "lunch",
    val statusFilter: String = "",
    val availability: AvailabilityDto? = null,
    val reservations: List<ReservationDto> = emptyList(),
    val total: Long = 0L,
    val requestedCount: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val actionError: String? = null,
    val notice: String? = null,
    val busy: Boolean = false,

    // Detail drawer.
    val detail: ReservationDto? = null,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val seatTargetTableId: String? = null,

    // Table id → display number.
    val tableNumbers: Map<String, String> = emptyMap(),

    val confirmAvailability: AvailabilityDto? = null,
    val confirmLoading: Boolean = false,

    // Create flow.
    val draft: ReservationDraft = ReservationDraft(),
    val createAvailability: AvailabilityDto? = null,
    val createLoading: Boolean = false,
    val menuItems: List<MenuItemDto> = emptyList(),
    val menuLoading: Boolean = false,
    val memberQuery: String = "",
    val memberResults: List<MemberLookupItemDto> = emptyList(),
    val memberSearching: Boolean = false,
    val memberError: String? = null,
    val draftErrors: Map<ReservationField, String> = emptyMap(),
    /** Deposit cap in cents. */
    val draftDepositCapCents: Long = 500_000L,
    val createdReservationId: String? = null,
    val nativeDeposit: NativeDepositResultDto? = null,
    val depositPolling: Boolean = false,
    val depositPollError: String? = null,

    // Invite sheet.
    val invites: List<ReservationInviteDto> = emptyList(),
    val invitesLoading: Boolean = false,
    val invitesError: String? = null,
    val guests: List<ReservationGuestViewDto> = emptyList(),
    val guestsLoading: Boolean = false,
    val guestsError: String? = null,
    val guestLink: GuestLink? = null,
) {
    /** The reservation's own effectiveStatus, computed from status and hold expiry when it is blank. */
    fun effectiveStatusOf(reservation: ReservationDto, now: Instant = Instant.now()): String =
        reservation.effectiveStatus.ifBlank {
            // This runs only when the server-sent effectiveStatus is empty or whitespace. In that
            // case the status is worked out from the raw status, the hold expiry and the given
            // instant. Taking now as a parameter lets a caller fix the clock, for example in a
            // test.
            ReservationStatus.effectiveStatus(reservation.status, reservation.holdExpiresAt, now)
        }

    // This gives the same result as calling effectiveStatusOf with its default argument. Each call
    // reads the clock again, so a caller rendering many rows should call effectiveStatusOf with
    // one shared now. That keeps every row judged against the same instant.
    fun effectiveStatus(reservation: ReservationDto): String = effectiveStatusOf(reservation, Instant.now())
}
