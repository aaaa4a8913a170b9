/*
 * Repository calls return one of four outcomes, which callers match with when. The error cases are
 * ApiResult<Nothing>, so the out variance lets them fit any ApiResult<T>.
 */
package cn.obnetix.merchant.core

/**
 * 仓库层返回的统一结果。
 *
 * 区分**业务错误**和**传输/解析错误**，让上层决定如何提示。
 */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>

    /** 三种失败（业务 / 网络 / 解析）的共同类型，供只关心“失败”的调用方匹配。 */
    sealed interface Err : ApiResult<Nothing>

    /** 后端返回的业务错误：[http] 为 HTTP 状态码，[code] 为业务码。 */
    data class ApiError(val http: Int, val code: Int, val message: String) : Err

    /** 网络层错误。 */
    data class Network(val cause: String) : Err

    /**
     * body 解析失败。
     *
     * 带 [path]（请求路径）+ [length]（响应体长度）。
     */
    data class Parse(val path: String, val length: Int) : Err
}
