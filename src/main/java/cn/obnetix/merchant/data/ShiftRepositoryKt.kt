/*
 * Converts shift DTOs into domain models; the snapshot mapper delegates to the shift and summary
 * mappers, and the summary mapper turns each amount into cents.
 */
@file:JvmName("ShiftRepositoryKt")

package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.Money

/**
 * A null shift or summary in the DTO stays null in the snapshot.
 */
fun ShiftCurrentDto.toSnapshot(): ShiftSnapshot = ShiftSnapshot(
    shift = shift?.toShiftInfo(),
    summary = summary?.toShiftSummary(),
)

fun ShiftDto.toShiftInfo(): ShiftInfo = ShiftInfo(
    id = id,
    userId = userId,
    userName = userName,
    startedAt = startedAt,
    endedAt = endedAt,
    status = status,
    closedReason = closedReason,
)

/**
 * Any amount that Money.toCents cannot convert becomes 0L, so a bad value reads as zero instead of
 * failing the whole summary.
 */
fun ShiftSummaryDto.toShiftSummary(): ShiftSummary = ShiftSummary(
    revenueCents = Money.toCents(revenue) ?: 0L,
    orderCount = orderCount,
    refundCents = Money.toCents(refundAmount) ?: 0L,
    refundCount = refundCount,
    netRevenueCents = Money.toCents(netRevenue) ?: 0L,
    cashCents = Money.toCents(cash) ?: 0L,
    wechatCents = Money.toCents(wechat) ?: 0L,
    thirdPartyCents = Money.toCents(thirdParty) ?: 0L,
    balanceCents = Money.toCents(balance) ?: 0L,
    otherCents = Money.toCents(other) ?: 0L,
    missingPaidCount = missingPaidCount,
    asOf = asOf,
)
