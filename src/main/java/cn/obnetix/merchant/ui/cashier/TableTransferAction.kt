package cn.obnetix.merchant.ui.cashier

/** 转台面板的动作：转台、合台、取消。 */
enum class TableTransferAction { Move, Merge, Cancel }
