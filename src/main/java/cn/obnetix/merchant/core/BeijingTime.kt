/*
 * Converts instants and ISO offset timestamps into Asia/Shanghai dates and display strings, so the
 * results are the same whatever time zone the device uses. The formatters are immutable
 * DateTimeFormatter instances shared by all calls.
 */
package cn.obnetix.merchant.core

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 单一时区（Asia/Shanghai, UTC+8）的时间工具。
 * "今天"、日期、展示时间经此取定，不依赖系统默认时区。
 */
object BeijingTime {
    val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    /**
     * The pattern has no year, so the same day and time in different years display identically.
     */
    private val DISPLAY = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    /**
     * Example: a string ending 16:30Z shows as 00:30, because displayIsoTime converts to Shanghai
     * time before formatting.
     */
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")

    /** 北京时间的"今天"。clock 可注入以便测试。 */
    fun today(clock: Clock = Clock.systemUTC()): LocalDate =
        LocalDate.now(clock.withZone(ZONE))

    /** 绝对时刻对应的北京时间日期串 yyyy-MM-dd。 */
    fun dateOf(instant: Instant): String = format(instant.atZone(ZONE).toLocalDate())

    /**
     * 绝对时刻展示为北京时间 "MM-dd HH:mm"。
     */
    fun display(instant: Instant): String = DISPLAY.format(instant.atZone(ZONE))

    /** 解析 ISO 时间串并以北京时间展示；空返回 "—"，非法原样回退。 */
    fun displayIso(iso: String?): String =
        if (iso.isNullOrBlank()) "—"
        else runCatching { display(OffsetDateTime.parse(iso).toInstant()) }.getOrElse { iso }

    /** 解析 ISO 时间串并以北京时间 HH:mm 展示；空返回 "—"，非法原样回退。 */
    fun displayIsoTime(iso: String?): String =
        if (iso.isNullOrBlank()) "—"
        else runCatching { TIME.format(OffsetDateTime.parse(iso).atZoneSameInstant(ZONE)) }.getOrElse { iso }

    /**
     * Used only by dateOf and produces zero-padded month and day fields.
     */
    private fun format(d: LocalDate) = DATE.format(d)
}
