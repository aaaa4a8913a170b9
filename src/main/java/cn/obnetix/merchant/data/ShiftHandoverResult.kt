package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 交接班（返回班次信息） */
suspend fun MerchantRepository.shiftHandoverResult(): ApiEnvelope<ShiftCurrentDto> = currentApi().shiftHandover()
