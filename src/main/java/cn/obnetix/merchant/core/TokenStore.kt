/*
 * Abstracts storage of a login token together with its expiry time in epoch seconds.
 */
package cn.obnetix.merchant.core

/**
 * Token 持久化抽象。
 */
interface TokenStore {
    fun readToken(): String?
    fun readExpiresAt(): Long?
    fun write(token: String, expiresAtEpochSec: Long)
    /** 清除 token 与过期时间。 */
    fun clear()
}
