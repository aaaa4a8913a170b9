/*
 * Turns a raw timestamp into a yyyy-MM-dd label in Shanghai time, falls back to the string's date
 * prefix, and shows an em dash when nothing parses.
 */
package cn.obnetix.merchant.ui.banquet

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException

internal fun banquetDateLabel(raw: String?): String {
  val text = raw?.trim().orEmpty()
  if (text.isEmpty()) return EM_DASH
  return try {
    // The instant is moved to Shanghai first, so 2024-05-01T20:00Z becomes 2024-05-02.
    OffsetDateTime.parse(text).atZoneSameInstant(BANQUET_ZONE).toLocalDate().toString()
  } catch (_: DateTimeParseException) {
    fallbackDate(text)
  }
}

private fun fallbackDate(text: String): String {
  // Text without a 'T' is kept whole, so a bare 2024-05-01 still parses.
  val prefix = text.substringBefore('T')
  return try {
    LocalDate.parse(prefix).toString()
  } catch (_: DateTimeParseException) {
    EM_DASH
  }
}

private val BANQUET_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

private const val EM_DASH = "—"
