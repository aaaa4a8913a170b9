/*
 * Sorts failed ApiResult values into an ErrorKind and turns them into user-facing messages. kind
 * is the shared classifier. When the HTTP status is below 400, it takes the status from the first
 * three digits of a business code of 40000 or more. kindOf, needsRelogin and messageOf all go
 * through kind. toUserMessage instead switches on the exact business code, and pageMessage picks
 * between that path and messageOf.
 */
package cn.obnetix.merchant.core

/**
 * 错误分类与用户友好文案。
 *
 * 业务错误码的前 3 位内嵌状态码（如 40100 → 401、40300 → 403、42300 → 423），
 * HTTP 状态码未表示错误时按业务码分类，否则按 HTTP 状态码分类。
 */
object ErrorMapper {

    /** RELOGIN 统一文案。 */
    const val RELOGIN_MESSAGE = "登录已过期，请重新登录"

    /** FORBIDDEN 兜底文案。 */
    const val FORBIDDEN_MESSAGE = "该账号没有此权限，或收银端已被停用"

    /** 按服务端业务码的兜底友好文案。 */
    fun toUserMessage(code: Int, fallback: String): String = when (code) {
        // For 40100 and 40300 the server's message wins, and the constant is used only when that
        // message is blank.
        ApiCode.UNAUTHORIZED -> fallback.ifBlank { RELOGIN_MESSAGE }
        ApiCode.FORBIDDEN -> fallback.ifBlank { FORBIDDEN_MESSAGE }
        40301 -> "订阅已到期，请续费"
        ApiCode.STORE_CLOSED -> "门店已打烊，请营业后再试"
        // 42300 and 42900 share one message, the same text messageOf gives LOCKED and
        // RATE_LIMITED.
        ApiCode.LOCKED -> "操作过于频繁，请稍后再试"
        ApiCode.RATE_LIMITED -> "操作过于频繁，请稍后再试"
        ApiCode.INTERNAL -> "服务器开小差了，请稍后重试"
        // 其他业务失败：展示服务端消息，为空时兜底
        else -> fallback.ifBlank { "请求失败，请稍后重试" }
    }

    /**
     * HTTP 状态码 + 业务码 → [ErrorKind]。
     *
     * HTTP 状态码 < 400 且业务码 >= 40000 时，取 `code / 100` 作为分类状态码；否则用 HTTP 状态码。
     */
    fun kind(http: Int, code: Int): ErrorKind {
        // Example: http 200 with code 40301 gives 403, so FORBIDDEN. http 500 with code 40100
        // keeps 500, so SERVER. http 200 with code 0 keeps 200, which also falls to SERVER.
        val effective = if (http >= 400 || code < 40000) http else code / 100
        return when (effective) {
            400 -> ErrorKind.BAD_REQUEST
            401 -> ErrorKind.RELOGIN
            403 -> ErrorKind.FORBIDDEN
            404 -> ErrorKind.NOT_FOUND
            409 -> ErrorKind.CONFLICT
            423 -> ErrorKind.LOCKED
            429 -> ErrorKind.RATE_LIMITED
            // 5xx / 未知状态码
            else -> ErrorKind.SERVER
        }
    }

    /** 失败结果的错误分类（Ok 不该调用）。 */
    fun kindOf(r: ApiResult<*>): ErrorKind = when (r) {
        is ApiResult.ApiError -> kind(r.http, r.code)
        is ApiResult.Network -> ErrorKind.NETWORK
        is ApiResult.Parse -> ErrorKind.PARSE
        is ApiResult.Ok -> error("Ok 没有错误类型")
    }

    /** 是否应触发重新登录：分类为 RELOGIN 且消息为统一的重新登录文案。 */
    fun needsRelogin(r: ApiResult<*>): Boolean =
        r is ApiResult.ApiError &&
            kind(r.http, r.code) == ErrorKind.RELOGIN &&
            r.message == RELOGIN_MESSAGE

    /**
     * 将 [ApiResult] 映射为可展示的出错文案（Ok 返回空串）：
     *   - NETWORK / PARSE：固定友好提示；
     *   - ApiError：RELOGIN / FORBIDDEN / CONFLICT / BAD_REQUEST 展示服务端消息，其余用固定文案。
     */
    fun messageOf(r: ApiResult<*>): String = when (r) {
        is ApiResult.Ok -> ""
        is ApiResult.Network -> "网络连接失败，请检查网络或服务器地址"
        is ApiResult.Parse -> "服务端响应格式异常（可能需要更新 App）"
        is ApiResult.ApiError -> when (kind(r.http, r.code)) {
            ErrorKind.RELOGIN -> r.message
            ErrorKind.FORBIDDEN -> r.message
            ErrorKind.NOT_FOUND -> "目标不存在或已被删除"
            ErrorKind.CONFLICT -> r.message
            ErrorKind.BAD_REQUEST -> r.message
            ErrorKind.LOCKED, ErrorKind.RATE_LIMITED -> "操作过于频繁，请稍后再试"
            ErrorKind.SERVER -> "服务器开小差了，请稍后重试"
            ErrorKind.NETWORK, ErrorKind.PARSE -> "服务端响应格式异常（可能需要更新 App）"
        }
    }

    /**
     * 页面错误文案：席位过期或门店打烊的业务错误走 [toUserMessage]，其余委托 [messageOf]。
     */
    fun pageMessage(r: ApiResult<*>): String = when {
        // r.message is passed as the fallback, so codes 40301 and 40302 show fixed text. Any other
        // code shows the server message, or generic text when it is blank.
        r is ApiResult.ApiError && (r.isSeatExpired() || r.isStoreClosed()) ->
            toUserMessage(r.code, r.message)
        else -> messageOf(r)
    }
}
