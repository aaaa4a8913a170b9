/*
 * Chooses banquet or normal mode; banquet needs both the flag and an enabled status.
 */
package cn.obnetix.merchant.ui.banquet

import cn.obnetix.merchant.data.BanquetStatusDto

internal fun gateOf(isBanquet: Boolean, status: BanquetStatusDto?): GateResult =
  if (isBanquet && status?.banquetEnabled == true) GateResult.Banquet else GateResult.Normal

/**
 * The status is treated as unknown, so this always returns Normal.
 */
internal fun gateAfterFailure(isBanquet: Boolean, previous: GateResult): GateResult =
  gateOf(isBanquet, status = null)
