package cn.obnetix.merchant.ui.cashier

/** 左侧导航栏的选择。 */
enum class RailEntry { Tables, FastFood, Orders, Settings, Banquet }
