/*
 * Keeps the cashier screen's state in one StateFlow and runs menu work against the repositories:
 * toggling an item's sold-out flag, loading menu items and loading meal deals. Each async path
 * captures sessionEpoch when it starts and writes state only if the epoch is still the same, so
 * results from an older session are dropped. A sold-out toggle is blocked while the state shows
 * one pending and while the shared InFlight key is held, and that key is released in a finally
 * block.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.CustomMealDealDto
import cn.obnetix.merchant.data.MealDealDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel(
    private val repository: TableRepository,
    private val menuRepository: MenuRepository,
) : ViewModel() {

    /**
     * Each request compares this against the value it captured at its start, and a mismatch means
     * its result is discarded.
     */
    private var sessionEpoch = 0
    private val inFlight = InFlight()

    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state.asStateFlow()

    fun toggleSoldOut(item: MenuItemUi) {
        // An early return while a toggle is pending stops a second tap from starting another
        // request.
        if (_state.value.soldOut?.inFlight == true) return
        if (!inFlight.begin("menu-item-sold-out")) return
        // Captured before launching so the coroutine can tell whether the session changed while
        // the request was running.
        val epoch = sessionEpoch
        // An item that is currently available gets marked sold out, and vice versa.
        val soldOut = item.available
        // Storing the item id lets the failure branch attach its error only to this item's action.
        _state.update { it.copy(soldOut = SoldOutActionUi(itemId = item.id, inFlight = true)) }
        viewModelScope.launch {
            try {
                when (val result = menuRepository.setItemSoldOut(item.id, soldOut)) {
                    is ApiResult.Ok -> if (epoch == sessionEpoch) {
                        _state.update { it.copy(soldOut = null) }
                        reloadMenuItems()
                    }
                    else -> if (epoch == sessionEpoch) {
                        val message = ErrorMapper.messageOf(result)
                        _state.update {
                            val action = it.soldOut
                            // Another action may have replaced this one meanwhile, so only a
                            // matching item id receives the error.
                            if (action?.itemId == item.id) {
                                it.copy(soldOut = action.copy(inFlight = false, error = message))
                            } else {
                                it
                            }
                        }
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so the key is never left held by this
                // coroutine.
                endInFlightIfCurrent(epoch, "menu-item-sold-out")
            }
        }
    }

    fun dismissSoldOut() {
        // Does nothing while a request is pending or when there is no action, returning the state
        // unchanged.
        _state.update { current ->
            current.soldOut
                ?.takeUnless { it.inFlight }
                ?.let { current.copy(soldOut = null) }
                ?: current
        }
    }

    private suspend fun loadItemsIntoState(categoryId: String, epoch: Int) {
        when (val result = menuRepository.items(categoryId)) {
            is ApiResult.Ok -> if (epoch == sessionEpoch) {
                _state.update { s ->
                    val order = s.menuCategories.mapIndexed { idx, cat -> cat.id to idx }.toMap()
                    s.copy(
                        menuItems = result.value
                            .sortedWith(compareBy(
                                { order[it.categoryId] ?: Int.MAX_VALUE },
                                { it.sortOrder },
                                { it.name },
                            ))
                            .map { it.toUi() },
                        menuError = null,
                    )
                }
            }
            else -> onMenuFailed(ErrorMapper.messageOf(result), epoch)
        }
    }

    private fun onMenuFailed(message: String, epoch: Int) {
        if (epoch != sessionEpoch) return
        // Items are cleared so an old list is not shown next to the error.
        _state.update { it.copy(menuError = message, menuItems = emptyList()) }
    }

    private suspend fun loadDealsIntoState(epoch: Int) {
        if (epoch != sessionEpoch) return
        _state.update { it.copy(dealsLoading = true, dealsError = null) }
        // The two requests run one after the other, and an epoch check follows each so a stale
        // session never writes deals.
        val fixedResult = menuRepository.mealDeals()
        if (epoch != sessionEpoch) return
        val customResult = menuRepository.customMealDeals()
        if (epoch != sessionEpoch) return

        val fixed = when (fixedResult) {
            is ApiResult.Ok -> fixedResult.value.filter(MealDealDto::isActive).map { it.toUi() }
            else -> null
        }
        val custom = when (customResult) {
            is ApiResult.Ok -> customResult.value.filter(CustomMealDealDto::isActive).map { it.toUi() }
            else -> null
        }
        // A failed source contributes no deals while the other source's deals are still shown.
        val resolved = (fixed ?: emptyList()) + (custom ?: emptyList())
        // When both fail, only the fixed deals' message is shown.
        val error = when {
            fixedResult !is ApiResult.Ok -> ErrorMapper.messageOf(fixedResult)
            customResult !is ApiResult.Ok -> ErrorMapper.messageOf(customResult)
            else -> null
        }
        _state.update {
            it.copy(
                deals = resolved,
                dealsLoading = false,
                dealsLoaded = true,
                dealsError = error,
                // Keep the deals selection only while there are deals to show.
                dealsSelected = it.dealsSelected && resolved.isNotEmpty(),
            )
        }
    }

}
