/*
 * Names every validated draft field; these are the keys of the error map.
 */
package cn.obnetix.merchant.ui.reservation

/** 预订单草稿所有字段（校验错误按字段回传给 UI）。 */
enum class ReservationField {
    Date, Session, ContactName, ContactPhone, ArrivalTime, Headcount, Tables, Dishes, Deposit,
}
