/*
 * Holds one shift record mapped from a ShiftDto, with a derived open flag.
 */
package cn.obnetix.merchant.data

data class ShiftInfo(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val startedAt: String = "",
    val endedAt: String? = null,
    val status: String = "",
    val closedReason: String = "",
) {
    /**
     * Exact, case-sensitive match, so the empty default status counts as not open.
     */
    val isOpen: Boolean get() = status == STATUS_OPEN
    companion object {
        const val STATUS_OPEN = "open"
        const val STATUS_CLOSED = "closed"
    }
}
