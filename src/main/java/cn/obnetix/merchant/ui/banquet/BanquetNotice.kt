/*
 * Decides whether to show the notice once, for a banquet session whose configured mode is banquet
 * and whose banquet has expired.
 */
package cn.obnetix.merchant.ui.banquet

import cn.obnetix.merchant.data.BanquetStatusDto

internal fun shouldShowBanquetNotice(
  isBanquet: Boolean,
  status: BanquetStatusDto?,
  alreadyShown: Boolean,
): Boolean =
  isBanquet &&
    !alreadyShown &&
    status != null &&
    status.configuredMode == MODE_BANQUET &&
    status.banquet.expired

private const val MODE_BANQUET = "banquet"
