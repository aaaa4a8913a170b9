/*
 * Holds the queue board screen state: orders split into queued, cooking and ready columns, plus
 * loading, error, in-flight order and notice.
 */
package cn.obnetix.merchant.ui.queue

import cn.obnetix.merchant.data.QueueBoardItemDto

/**
 * 出餐看板 UI 状态：按 queue_progress 三列分组。
 */
data class QueueBoardUiState(
    val queued: List<QueueBoardItemDto> = emptyList(),
    val cooking: List<QueueBoardItemDto> = emptyList(),
    val ready: List<QueueBoardItemDto> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    /** 正在更新进度的订单 */
    val actionId: String? = null,
    val notice: String? = null,
) {
    /**
     * True only once loading ends without error and all three columns are empty, so a pending or
     * failed load never shows the empty view.
     */
    val empty: Boolean get() = !loading && error == null &&
        queued.isEmpty() && cooking.isEmpty() && ready.isEmpty()
}
