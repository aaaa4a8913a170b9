package cn.obnetix.merchant.ui.cashier

/** 桌台页视图模式。 */
enum class TableViewMode { Grid, List, Map }
