/*
 * Holds the reservation screen's UI state in one state flow and runs invite and guest writes
 * against the reservation repository. Each public write trims and checks its input, sets
 * writeError and stops on the first failure, then asks writeInFlight to begin the shared
 * "reservation-invite" key before setting writing and launching the work. A successful revoke
 * clears the guest link and starts an invite reload, which bumps a token and resets the guest and
 * invite loading and error fields.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val reservations: ReservationRepository,
) : ViewModel() {

    /**
     * Every change to this flow goes through update, which applies the copy as an atomic
     * read-modify-write, so concurrent coroutines don't overwrite each other's fields.
     */
    private val _state: MutableStateFlow<ReservationUiState> = MutableStateFlow(ReservationUiState())

    private val writeInFlight = InFlight()

    /**
     * Token of the latest invite reload. Each reload bumps it and hands it to
     * its load, so out-of-order completions can be told apart.
     */
    private var inviteLoadToken = 0

    private fun reloadInvites(reservationId: String, clearGuestLink: Boolean) {
        // The counter is bumped before the load launches, so two back-to-back reloads pass tokens
        // 1 and 2 to their loads, while the field itself ends at 2.
        inviteLoadToken++
        val token = inviteLoadToken
        _state.update {
            it.copy(
                guestsLoading = true,
                guestsError = null,
                invitesLoading = true,
                inviteError = null,
                // The revealed guest link is kept unless the caller asks to clear it.
                guestLink = if (clearGuestLink) null else it.guestLink,
            )
        }
        launchSession { inviteLoadBlock(reservationId, token) }
    }

    /** Validates the input and creates one invite. */
    fun createInvite(
        reservationId: String,
        title: String,
        hostName: String,
        message: String,
        showDishes: Boolean,
        showSeat: Boolean,
        expiresInDays: Int,
    ) {
        // Limits are checked on the trimmed text, so "  Dinner  " counts as 6 characters, and the
        // trimmed values are the ones sent.
        val normTitle = title.trim()
        val normHost = hostName.trim()
        val normMessage = message.trim()
        if (normTitle.isEmpty()) {
            _state.update { it.copy(writeError = "请填写邀请函标题") }
            return
        }
        if (normTitle.length > 100) {
            _state.update { it.copy(writeError = "邀请函标题最多 100 个字符") }
            return
        }
        if (normHost.length > 50) {
            _state.update { it.copy(writeError = "宴请人最多 50 个字符") }
            return
        }
        if (normMessage.length > 500) {
            _state.update { it.copy(writeError = "寄语最多 500 个字符") }
            return
        }
        // The range is inclusive: 1 and 365 pass, while 0 and 366 fail.
        if (expiresInDays !in 1..365) {
            _state.update { it.copy(writeError = "有效期请填 1–365 天") }
            return
        }
        // Validation runs before this, so bad input never claims the key; when begin returns
        // false, the call returns without touching state.
        if (!writeInFlight.begin("reservation-invite")) return

        _state.update {
            it.copy(
                writing = true,
                writeError = null,
                writeSuccess = null,
            )
        }
        launchSession { inviteCreateBlock(normTitle, normHost, normMessage, showDishes, showSeat, expiresInDays, reservationId) }
    }

    /** Revokes one invite and reloads the invites on success. */
    fun revokeInvite(reservationId: String, inviteId: String) {
        // A blank id is ignored without setting any error.
        if (inviteId.isBlank()) return
        if (!writeInFlight.begin("reservation-invite")) return
        _state.update { it.copy(writing = true, writeError = null, writeSuccess = null) }
        launchSession {
            try {
                when (val result = reservations.revokeInvite(inviteId = inviteId)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                writeSuccess = "邀请函已撤销",
                                writing = false,
                                guestLink = null,
                            )
                        }
                        // guestLink was just set to null above, so clearGuestLink is false here;
                        // the reload starts while this coroutine still holds the write key, which
                        // finally releases afterwards.
                        reloadInvites(reservationId, clearGuestLink = false)
                    }
                    else -> {
                        _state.update { it.copy(writeError = ErrorMapper.pageMessage(result), writing = false) }
                    }
                }
            } finally {
                // Runs on every exit, including a thrown error or cancellation, so writing is
                // reset and the key is released even when neither branch completes.
                _state.update { it.copy(writing = false) }
                writeInFlight.end("reservation-invite")
            }
        }
    }

    /** Validates the input and adds one guest to the reservation. */
    fun addGuest(
        reservationId: String,
        name: String,
        phone: String,
        tableId: String?,
        seatLabel: String,
        note: String,
    ) {
        val normDiner = name.trim()
        val normPhone = phone.trim()
        val normSeat = seatLabel.trim()
        val normNote = note.trim()
        if (normDiner.isEmpty()) {
            _state.update { it.copy(writeError = "请填写好友姓名") }
            return
        }
        if (normDiner.length > 50) {
            _state.update { it.copy(writeError = "好友姓名最多 50 个字符") }
            return
        }
        if (normPhone.length > 20) {
            _state.update { it.copy(writeError = "手机号最多 20 个字符") }
            return
        }
        // Table and seat must be set together: tableId "T1" with seat "  " trims to empty and
        // fails here, and a seat with no table fails at the next check.
        if (tableId != null && normSeat.isEmpty()) {
            _state.update { it.copy(writeError = "选择桌台后必须填写座位号") }
            return
        }
        if (tableId == null && normSeat.isNotEmpty()) {
            _state.update { it.copy(writeError = "座位号必须配合桌台一起设置") }
            return
        }
        if (normSeat.length > 20) {
            _state.update { it.copy(writeError = "座位号最多 20 个字符") }
            return
        }
        if (normNote.length > 200) {
            _state.update { it.copy(writeError = "备注最多 200 个字符") }
            return
        }
        // This is the same key that invite create and revoke use, so guest adds and invite writes
        // are gated together by writeInFlight.
        if (!writeInFlight.begin("reservation-invite")) return

        _state.update {
            it.copy(
                writing = true,
                writeError = null,
                writeSuccess = null,
            )
        }
        launchSession {
            guestAddBlock(
                reservationId = reservationId,
                diner = normDiner,
                phone = normPhone,
                assignedTableId = tableId,
                assignedSeatLabel = normSeat,
                note = normNote,
            )
        }
    }

}
