/*
 * Asks the repository to dissolve the table group with groupId and returns its ApiResult
 * unchanged.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.TableGroupRepository

/**
 * 散桌。
 */
internal class DissolveGroupBlock(
    private val repository: TableGroupRepository,
    private val groupId: String,
) {
    suspend operator fun invoke(): ApiResult<Unit> = repository.dissolve(groupId)
}
