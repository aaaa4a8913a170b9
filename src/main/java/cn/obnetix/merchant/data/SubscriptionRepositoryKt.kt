/*
 * Converts the subscription wire DTO into the display model: a plan name, a date-only expiry
 * string and a state taken from the status token or, failing that, from the days left until
 * expiry.
 */
package cn.obnetix.merchant.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Normalize the wire DTO into the display model. Maps the plan code to its display name via
 *  [displayPlanName]. Maps [SubscriptionStatusDto.status] (wire String) to [SubscriptionState]; when the
 *  status is NOT a recognized token, derives the state from the days remaining vs [today].
 *  [expiry] falls back to [SubscriptionStatusDto.endDate] when [SubscriptionStatusDto.expiryDate] is blank. */
internal fun SubscriptionStatusDto.toSubscriptionStatus(today: LocalDate): SubscriptionStatus {
    // Trimming and lowercasing lets a token such as " Expired " match the constants below.
    val rawStatus = status.trim().lowercase()
    // Cutting at 'T' keeps only the date part of a timestamp; endDate is used only when expiryDate
    // leaves nothing.
    val expiry = expiryDate.trim().substringBefore('T').trim().ifBlank { endDate.orEmpty().substringBefore('T').trim() }
    return SubscriptionStatus(
        planName = displayPlanName(planType.ifBlank { plan }),
        expiryDate = expiry,
        state = when (rawStatus) {
            // There is no active token, so a status of active goes to the else branch, and a past
            // expiry still makes it EXPIRED.
            STATUS_EXPIRING -> SubscriptionState.EXPIRING
            STATUS_EXPIRED -> SubscriptionState.EXPIRED
            STATUS_NONE -> SubscriptionState.NONE
            else -> deriveStateFromExpiry(expiry, today)
        },
    )
}

/** Derive [SubscriptionState] from the expiry date relative to [today]. Used when the wire `status`
 *  is unrecognized. Days-remaining bands:
 *   - `< 0` days remaining => EXPIRED
 *   - `0..EXPIRY_SOON_DAYS` days remaining => EXPIRING
 *   - `> EXPIRY_SOON_DAYS` days remaining => ACTIVE
 *  Unparseable / absent expiry => ACTIVE. */
private fun deriveStateFromExpiry(expiry: String, today: LocalDate): SubscriptionState {
    // A blank or non-ISO expiry fails to parse and yields ACTIVE.
    val end = runCatching { LocalDate.parse(expiry) }.getOrNull() ?: return SubscriptionState.ACTIVE
    val daysLeft = ChronoUnit.DAYS.between(today, end)
    return when {
        daysLeft < 0 -> SubscriptionState.EXPIRED
        // With a window of 7: an expiry 7 days ahead gives EXPIRING, 8 days gives ACTIVE, and the
        // same day gives 0, which is EXPIRING.
        daysLeft <= SubscriptionState.EXPIRY_SOON_DAYS -> SubscriptionState.EXPIRING
        else -> SubscriptionState.ACTIVE
    }
}

/** Plan code (case-insensitive) -> Chinese plan name. Falls back to the trimmed raw code so an
 *  unknown plan still renders. */
internal fun displayPlanName(type: String): String = when (type.trim().lowercase()) {
    "trial" -> "试用中"
    "monthly" -> "月付"
    "quarterly" -> "季付"
    "yearly" -> "年付"
    "grant" -> "平台赠送"
    "" -> ""
    else -> type.trim()  // unknown code -> show the raw code
}

// Wire `status` tokens mapped to SubscriptionState.
private const val STATUS_EXPIRING = "expiring"
private const val STATUS_EXPIRED = "expired"
private const val STATUS_NONE = "none"
