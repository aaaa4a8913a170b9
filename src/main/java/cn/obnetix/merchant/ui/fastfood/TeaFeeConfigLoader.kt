/*
 * Fetches shop info and copies its tea-fee switch and fee in cents into the view model's state,
 * writing directly into its _state flow.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ShopRepository
import kotlinx.coroutines.flow.update

internal class TeaFeeConfigLoader(
    private val repository: ShopRepository,
    private val viewModel: FastFoodViewModel,
) {
    suspend operator fun invoke() {
        val result = repository.info()
        // Any non-Ok result is dropped silently, so the state keeps whatever tea-fee values it
        // already had.
        if (result is ApiResult.Ok) {
            viewModel._state.update {
                it.copy(
                    teaFeeEnabled = result.value.teaFeeEnabled,
                    teaFeeCents = result.value.teaFeeCents,
                )
            }
        }
    }
}
