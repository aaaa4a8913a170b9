/*
 * Both public calls share one private mapper, so current and handover results convert the same way
 * through toSnapshot.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 当前班次 + 交接班汇总的门面，基于 [MerchantRepository]。
 *
 * 两条路径：
 *  - [current]：查询当前班次及其汇总
 *  - [handover]：交接班并返回汇总
 *
 * 所有方法走 [ApiResult]，金额转为分，错误结果原样返回。
 */
class ShiftRepository(private val merchant: MerchantRepository) {
    suspend fun current(): ApiResult<ShiftSnapshot> = merchant.shiftCurrent().mapToSnapshot()

    suspend fun handover(): ApiResult<ShiftSnapshot> = merchant.shiftHandover().mapToSnapshot()

    /**
     * Only Ok is converted; the exhaustive when means any new ApiResult case must be handled here.
     */
    private fun ApiResult<ShiftCurrentDto>.mapToSnapshot(): ApiResult<ShiftSnapshot> = when (this) {
        is ApiResult.Ok -> ApiResult.Ok(value.toSnapshot())
        is ApiResult.ApiError -> this
        is ApiResult.Network -> this
        is ApiResult.Parse -> this
    }
}
