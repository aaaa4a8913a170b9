/*
 * Shop screen state; loaded becomes true after any finished request, and error is set only on
 * failure.
 */
package cn.obnetix.merchant.ui.config.shop

import cn.obnetix.merchant.data.ShopInfo

data class ShopInfoUiState(
    val info: ShopInfo? = null,
    val loaded: Boolean = false,
    val error: String? = null,
)
