/*
 * Turns a reservation invite into what the merchant screen shows and shares, without any network
 * calls. This covers the page link, the QR display state, status and expiry labels, seat and RSVP
 * text, and multi-line share text. link feeds shareText. isExpired feeds both statusLabel and
 * isUsable. parseInstant is shared by isExpired and expiresLabel. Calls that depend on time take
 * `now` with a default, so tests can pin it.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.data.ReservationGuestViewDto
import cn.obnetix.merchant.data.ReservationInviteDto
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

/**
 * 预订单来宾邀请纯逻辑（与 AndroidX 解耦，可单测）。
 *
 * 把来宾邀请（链接 + 小程序码 + 有效期）转成店家端展示与分享所需的标识/状态/文案。
 * **不发起任何网络请求**——链接按既定小程序路径拼装，二维码（PNG Base64）取自邀请数据，
 * 本地只做判定与格式化。
 *
 * 有效期标签规则：
 * - expiresAt 为 null/空 → "长期有效"（永久邀请）
 * - 可解析 → "有效至 yyyy-MM-dd"（北京时间日期）
 * - 不可解析 → "有效至 " + 原文前 10 个字符
 */
object ReservationInvite {
    /** 既定来宾邀请小程序页路径。 */
    const val INVITE_PAGE = "/pages/banquet/invite/index"

    /** 由 token 拼出小程序页链接；token 为空时返回空串。 */
    fun link(token: String): String {
        val t = token.trim()
        // The trimmed token is inserted into the query string as-is.
        return if (t.isEmpty()) "" else "$INVITE_PAGE?token=$t"
    }

    /** 二维码展示状态：PNG 可渲染 / 后端生成失败原因 / 未下发。 */
    sealed interface QrState {
        data class Ready(val base64: String) : QrState
        data class Failed(val message: String) : QrState
        data object Unavailable : QrState
    }

    /**
     * A present PNG always wins over an error message. When both are blank, the state is
     * Unavailable.
     */
    fun qrState(invite: ReservationInviteDto): QrState = when {
        invite.qrPngBase64.isNotBlank() -> QrState.Ready(invite.qrPngBase64.trim())
        invite.qrError.isNotBlank() -> QrState.Failed(invite.qrError.trim())
        else -> QrState.Unavailable
    }

    /**
     * 是否已过期。expiresAt 为 null/空=永不过期(false)；不可解析的非空值也按未过期(false)；
     * 可解析时到期时刻不晚于 now 即为 true。
     */
    fun isExpired(invite: ReservationInviteDto, now: Instant = Instant.now()): Boolean {
        val expiresAt = invite.expiresAt ?: return false
        if (expiresAt.isBlank()) return false
        val end = parseInstant(expiresAt) ?: return false
        // An expiry exactly equal to now already counts as expired.
        return !end.isAfter(now)
    }

    /** 邀请整体状态文案：手动撤销优先，其次按 [isExpired]。 */
    fun statusLabel(invite: ReservationInviteDto, now: Instant = Instant.now()): String = when {
        // The status is matched exactly. Revocation outranks expiry. Any other status, even an
        // unknown one, shows "有效" while unexpired, though isUsable additionally requires "active".
        invite.status == "revoked" -> "已撤销"
        isExpired(invite, now) -> "已失效"
        else -> "有效"
    }

    /** 是否仍可分享/复制链接（有效且未过期）。 */
    fun isUsable(invite: ReservationInviteDto, now: Instant = Instant.now()): Boolean =
        invite.status == "active" && !isExpired(invite, now)

    /** 有效期标签：expiresAt 为 null/空 → "长期有效"，否则 "有效至 日期"。 */
    fun expiresLabel(invite: ReservationInviteDto): String {
        val raw = invite.expiresAt?.trim().orEmpty()
        if (raw.isEmpty()) return "长期有效"
        val end = parseInstant(raw)
        // The date is taken in Asia/Shanghai. For example, 20:00 at offset Z shows the next
        // calendar day. If parsing fails, for example on a timestamp without an offset, the first
        // 10 characters are shown instead.
        val date = end?.atZone(ZoneId.of("Asia/Shanghai"))?.toLocalDate()?.toString() ?: raw.take(10)
        return "有效至 $date"
    }

    /** 座位文案：「桌号 · N号位」；未排座回落桌号；无桌号回落「未排座」。 */
    fun seatText(view: ReservationGuestViewDto): String {
        val table = view.tableNumber.trim()
        // Without a table number, the seat label is ignored entirely.
        if (table.isEmpty()) return "未排座"
        val seat = view.guest.seatLabel.trim()
        return if (seat.isEmpty()) table else "$table · $seat 号位"
    }

    /** 回执中文：pending 待回执 / yes 赴宴 / no 不赴宴，未知原样透出。 */
    fun rsvpLabel(rsvp: String): String = when (rsvp) {
        "yes" -> "赴宴"
        "no" -> "不赴宴"
        "pending" -> "待回执"
        else -> rsvp
    }

    /**
     * 分享文案：宴会名、宴请人、时间、桌台、留言（均为非空时才出现）+ 小程序路径，逐行拼接。
     */
    fun shareText(
        invite: ReservationInviteDto,
        reserveDate: String = "",
        sessionLabel: String = "",
        tableText: String = "",
    ): String {
        val lines = mutableListOf<String>()
        if (invite.title.isNotBlank()) lines += "【${invite.title.trim()}】"
        if (invite.hostName.isNotBlank()) lines += "宴请人：${invite.hostName.trim()}"
        // If only one of date and session is present, it appears alone without a separator.
        val time = listOf(reserveDate.trim(), sessionLabel.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        if (time.isNotEmpty()) lines += "时间：$time"
        if (tableText.isNotBlank()) lines += "桌台：${tableText.trim()}"
        if (invite.message.isNotBlank()) lines += invite.message.trim()
        // A blank token yields an empty link, so the path line is left out.
        val path = link(invite.token)
        if (path.isNotEmpty()) lines += "小程序路径：$path"
        return lines.joinToString("\n")
    }
}
