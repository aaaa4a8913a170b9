/*
 * Extension predicates classify an ApiError by its business code. The unknown-terminal check also
 * needs the message to contain the fixed Chinese text, so a differently worded backend message
 * will not match.
 */
@file:JvmName("ApiResultKt")

package cn.obnetix.merchant.core

// 后端以 BAD_REQUEST 加此提示表达"设备未登记"
const val TERMINAL_NOT_FOUND_MESSAGE = "收银端不存在"

fun ApiResult.ApiError.isSeatExpired(): Boolean = code == ApiCode.SEAT_EXPIRED

fun ApiResult.ApiError.isStoreClosed(): Boolean = code == ApiCode.STORE_CLOSED

fun ApiResult.ApiError.isUnauthorized(): Boolean = code == ApiCode.UNAUTHORIZED

/** 判断 ApiError 是否表示「设备在数据库中不存在」 */
fun ApiResult.ApiError.isUnknownTerminal(): Boolean = code == ApiCode.BAD_REQUEST && message.contains(TERMINAL_NOT_FOUND_MESSAGE)
