/*
 * Wraps the repository's cancel call for one group as a suspend callable returning
 * ApiResult<Unit>, which is the request shape CloseGroupWork expects.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.TableGroupRepository

// 解散桌组 [groupId] 的请求。
internal class CancelGroupRequest(
    private val repository: TableGroupRepository,
    private val groupId: String,
) {
    suspend operator fun invoke(): ApiResult<Unit> = repository.cancel(groupId)
}
