/*
 * Holds a shop's basic profile as strings and flags and derives its display text on every read. A
 * blank string means the value is unset: businessHours joins openTime and closeTime, cutoffLabel
 * falls back to 04:00, and statusLabel maps isOpen.
 */
package cn.obnetix.merchant.data

/**
 * 门店/租户基础信息。
 */
data class ShopInfo(
    val shopName: String = "",
    val contactPhone: String = "",
    val address: String = "",
    val openTime: String = "",
    val closeTime: String = "",
    /** 本店营业日截止时间。空串表示尚未设置，展示时回落到 [DEFAULT_BUSINESS_DAY_CUTOFF]。 */
    val businessDayCutoff: String = "",
    /** 是否营业中，默认 false。 */
    val isOpen: Boolean = false,
    /** 租户是否开启茶位费。 */
    val teaFeeEnabled: Boolean = false,
    /** 每位茶位费（分）。 */
    val teaFeeCents: Int = 0,
) {
    /** 拼接后的营业时间展示串，未填时显示「未设置」。 */
    val businessHours: String
        get() = if (openTime.isBlank() && closeTime.isBlank()) {
            "未设置"
        } else if (openTime.isBlank()) {
            // With only a close time, for example "22:00", the label is just "22:00" with no dash.
            closeTime
        } else if (closeTime.isBlank()) {
            openTime
        } else {
            "$openTime - $closeTime"
        }

    /**
     * 营业日截止 UI 展示串：未设置时回落到默认 04:00。
     */
    val cutoffLabel: String
        get() = businessDayCutoff.ifBlank { DEFAULT_BUSINESS_DAY_CUTOFF }

    /** 营业状态显示文本：营业中 / 已打烊 */
    val statusLabel: String get() = if (isOpen) "营业中" else "已打烊"

    companion object {
        /**
         * Same text as the unset businessHours label; orNotSet returns it for blank strings.
         */
        const val NOT_SET: String = "未设置"
        /** 营业日截止时间未设置时的默认值（凌晨 04:00）。 */
        const val DEFAULT_BUSINESS_DAY_CUTOFF: String = "04:00"
    }
}
