/*
 * Loads shop info when the view model is created and again on retry, and exposes the resulting
 * ShopInfoUiState through a read-only StateFlow. A single tracked job keeps requests from
 * overlapping. Success replaces the whole state. Any failure clears info, marks the state loaded
 * and stores the page message from ErrorMapper.
 */
package cn.obnetix.merchant.ui.config.shop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.ShopRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShopInfoViewModel(private val shop: ShopRepository) : ViewModel() {
    private val _state = MutableStateFlow(ShopInfoUiState())
    val state: StateFlow<ShopInfoUiState> = _state.asStateFlow()
    private var inFlight: Job? = null

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // Calls made while a load is still running are dropped, so repeated retry taps send only
        // one request.
        if (inFlight?.isActive == true) return
        inFlight = viewModelScope.launch {
            // The old error is cleared first, while any earlier info and loaded flag stay until
            // the new result arrives.
            _state.update { it.copy(error = null) }
            when (val result = shop.info()) {
                is ApiResult.Ok -> _state.value = ShopInfoUiState(info = result.value, loaded = true)

                is ApiResult.ApiError,
                is ApiResult.Network,
                is ApiResult.Parse,
                -> fail(result)
            }
        }
    }

    private fun fail(result: ApiResult<*>) =
        _state.update { it.copy(info = null, loaded = true, error = ErrorMapper.pageMessage(result)) }
}
