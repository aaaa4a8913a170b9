package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope

/** 当前班次 */
suspend fun MerchantRepository.shiftCurrentResult(): ApiEnvelope<ShiftCurrentDto> = currentApi().shiftCurrent()
