/*
 * Loads the subscription status once when created and again on each retry, and exposes it as a
 * read-only state flow. Each load first marks loading and clears the error. It then replaces the
 * whole state with either the returned plan details or a page message mapped from the failure.
 */
package cn.obnetix.merchant.ui.config.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.SubscriptionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SubscriptionViewModel(private val subscription: SubscriptionRepository) : ViewModel() {

    private val _state = MutableStateFlow(SubscriptionUiState())
    val state: StateFlow<SubscriptionUiState> = _state.asStateFlow()

    private var inFlight: Job? = null

    init {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        // A retry while a load is still active is ignored, so two requests never race to write the
        // state.
        inFlight?.takeIf { it.isActive }?.let { return }
        inFlight = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            when (val result = subscription.status()) {
                is ApiResult.Ok -> {
                    // A fresh state is built rather than copied, so any earlier error is dropped.
                    _state.value = SubscriptionUiState(
                        planName = result.value.planName,
                        expiresAt = result.value.expiryDate,
                        seats = result.value.seats,
                        state = result.value.state,
                        loading = false,
                    )
                }

                is ApiResult.ApiError -> fail(result)
                is ApiResult.Network -> fail(result)
                is ApiResult.Parse -> fail(result)
            }
        }
    }

    /**
     * Replacing the state wholesale resets every other field, including previously loaded plan
     * details, to its default.
     */
    private fun fail(result: ApiResult<*>) {
        _state.value = SubscriptionUiState(
            loading = false,
            error = ErrorMapper.pageMessage(result),
        )
    }

}
