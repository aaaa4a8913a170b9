package cn.obnetix.merchant.ui.settings

/** 终端绑定可选打印机的展示模型。 */
data class PrinterOption(
    val id: String,
    val name: String,
    val deviceId: String,
) {
    /** 设备号为空时只显示名称，否则在名称后附上设备号。 */
    val label: String
        get() = if (deviceId.isBlank()) name else "$name（$deviceId）"
}
