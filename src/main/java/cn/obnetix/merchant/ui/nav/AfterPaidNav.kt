package cn.obnetix.merchant.ui.nav

/**
 * Resolved navigation instruction for a paid transaction outcome.
 */
internal data class AfterPaidNav(
    val popUpTo: String,
    val inclusive: Boolean,
)
