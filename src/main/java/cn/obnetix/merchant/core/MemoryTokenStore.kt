/*
 * Holds the token and its expiry in two fields; write sets both and clear nulls both, so they
 * change as a pair.
 */
package cn.obnetix.merchant.core

/** 内存实现。 */
class MemoryTokenStore : TokenStore {
    private var token: String? = null
    private var exp: Long? = null

    override fun readToken(): String? = token

    override fun readExpiresAt(): Long? = exp

    override fun write(token: String, expiresAtEpochSec: Long) {
        this.token = token
        this.exp = expiresAtEpochSec
    }

    override fun clear() {
        token = null
        exp = null
    }
}
