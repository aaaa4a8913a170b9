/*
 * Loads one order's detail by id by passing it straight to the query repository and returning its
 * ApiResult unchanged.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderQueryRepository

internal class OrderDetailLoader(private val queries: OrderQueryRepository) {
    suspend operator fun invoke(id: String): ApiResult<OrderDetailDto> = queries.detail(id)
}
