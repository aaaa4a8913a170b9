package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ReservationListDto

/** Only the total of requested reservations is used, so a single item is fetched. */
internal suspend fun ReservationViewModel.fetchRequested(): ApiResult<ReservationListDto> =
    reservations.list(
        date = null,
        session = null,
        status = "requested",
        pageSize = 1,
    )
