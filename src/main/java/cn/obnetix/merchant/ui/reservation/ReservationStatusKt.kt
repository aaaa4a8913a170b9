/*
 * Converts an ISO-8601 timestamp with an offset, such as a hold expiry, into an Instant. Input
 * that is blank after trimming or malformed yields null, so callers can fall back instead of
 * throwing.
 */
@file:JvmName("ReservationStatusKt")

package cn.obnetix.merchant.ui.reservation

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** Parse an ISO-8601 offset date-time string, returning null when blank or unparseable. */
internal fun parseInstant(raw: String?): Instant? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    return try {
        OffsetDateTime.parse(s).toInstant()
    } catch (_: DateTimeParseException) {
        null
    }
}
