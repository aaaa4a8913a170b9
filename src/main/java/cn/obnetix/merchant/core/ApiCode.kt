/*
 * Business codes from the backend's response envelope. Zero means success, and other values come
 * back inside ApiResult.ApiError.
 */
package cn.obnetix.merchant.core

/** 业务 code 常量（对齐后端 ApiResponse 约定）。 */
object ApiCode {
    const val OK = 0

    /**
     * The same 40000 code also carries the unknown-terminal case, which is told apart only by its
     * message text.
     */
    const val BAD_REQUEST = 40000
    const val UNAUTHORIZED = 40100
    const val FORBIDDEN = 40300

    /** 设备码过期。 */
    const val SEAT_EXPIRED = 40301

    /** 门店不可用。 */
    const val STORE_CLOSED = 40302

    const val NOT_FOUND = 40400
    const val CONFLICT = 40900
    const val LOCKED = 42300
    const val RATE_LIMITED = 42900
    const val INTERNAL = 50000
}
