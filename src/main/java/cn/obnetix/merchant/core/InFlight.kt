/*
 * Tracks the keys of running jobs in a synchronized set, so a second job with the same key is
 * refused while the first is still running.
 */
package cn.obnetix.merchant.core

import java.util.Collections

/**
 * 同一 key 已在跑时丢弃，end 仅从集合摘除、不取消协程。
 */
class InFlight {
    private val keys = Collections.synchronizedSet(mutableSetOf<String>())

    fun begin(key: String): Boolean = keys.add(key)

    fun end(key: String) {
        keys.remove(key)
    }

    fun isInFlight(key: String): Boolean = key in keys

    fun clear() {
        keys.clear()
    }

    suspend fun tryRun(key: String, block: suspend () -> Unit): Boolean {
        if (!begin(key)) return false
        try {
            block()
        } finally {
            end(key)
        }
        return true
    }
}
