/*
 * Loads images over HTTP with OkHttp and keeps the decoded results in an in-memory LRU cache that
 * is weighted by size and also capped by entry count. load checks the cache first, then queues
 * callers for the same URL on a per-URL mutex, so only the first one downloads and the later ones
 * find the cached value. A shared semaphore allows at most four downloads-plus-decodes at once.
 * The injected decoder runs on Dispatchers.Default. Any failure returns null and is never cached.
 */
package cn.obnetix.merchant.core

import androidx.collection.LruCache
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 网络图片加载器：
 * - 内存 LRU 缓存（按 sizeOf 计价的总量淘汰，另有条目数上限兜底）
 * - 同 URL 并发去重：同一 URL 串行加载，后来者复用已缓存结果
 * - 实例级并发上限信号量，限制同时进行的网络请求与解码
 * - 调用方按生命周期自行持有与清理
 *
 * 解码器由调用方注入。
 */
class ImageLoader<T : Any>(
    private val client: OkHttpClient,
    private val decode: (bytes: ByteArray, width: Int, height: Int) -> T?,
    maxEntries: Int = DEFAULT_MAX_ENTRIES,
    maxBytes: Int = DEFAULT_MAX_BYTES,
    private val sizeOf: (T) -> Int = { 1 },
) {
    private val maxEntries = maxEntries.coerceAtLeast(1)

    private inner class ByteSizedLruCache(maxBytes: Int) : LruCache<String, T>(maxBytes) {
        // Each entry is charged at least 1. With the default sizeOf of { 1 }, maxBytes therefore
        // acts as a second entry limit.
        override fun sizeOf(key: String, value: T): Int = this@ImageLoader.sizeOf(value).coerceAtLeast(1)
    }

    private fun trimToMaxEntries() {
        // The snapshot keeps access order with the least recently used entry first, so dropping
        // from the front evicts the oldest. With 66 entries and a cap of 64, the first two keys
        // go.
        val snap = cache.snapshot()
        if (snap.size <= maxEntries) return
        var toDrop = snap.size - maxEntries
        for (key in snap.keys) {
            if (toDrop <= 0) break
            cache.remove(key)
            toDrop--
        }
    }

    private val cache = ByteSizedLruCache(maxBytes.coerceAtLeast(1))
    private val slotsLock = Any()
    private val slots = HashMap<String, Slot>()
    private val parallel = Semaphore(MAX_PARALLEL)

    private class Slot {
        val mutex = Mutex()
        var callers = 0
    }

    /** 同步取已缓存图片（无则 null）。 */
    fun cached(url: String): T? = if (url.isBlank()) null else cache.get(url)

    /** 释放缓存。 */
    fun clear() {
        cache.evictAll()
    }

    /** 挂起加载；失败/空 URL 返回 null。 */
    suspend fun load(url: String, targetWidth: Int, targetHeight: Int): T? {
        if (url.isBlank()) return null
        cache.get(url)?.let { return it }
        // callers counts the coroutines sharing this slot. Two loads of one URL raise it to 2, and
        // the slot is removed only when the second one leaves, so both always use the same mutex.
        val slot = synchronized(slotsLock) { slots.getOrPut(url) { Slot() }.also { it.callers++ } }
        return try {
            slot.mutex.withLock {
                // This check repeats the one before the lock because a caller that just released
                // the mutex may already have cached the image. The return exits load directly, and
                // the finally block still runs.
                cache.get(url)?.let { return it }
                val result = fetch(url, targetWidth, targetHeight) ?: return null
                cache.put(url, result)
                trimToMaxEntries()
                result
            }
        } finally {
            synchronized(slotsLock) {
                slot.callers--
                if (slot.callers <= 0) slots.remove(url)
            }
        }
    }

    // The permit covers both the download and the decode, so decoding counts against the same
    // limit of four.
    private suspend fun fetch(url: String, w: Int, h: Int): T? = parallel.withPermit {
        val bytes = fetchBytes(url) ?: return@withPermit null
        return@withPermit withContext(Dispatchers.Default) { decode(bytes, w, h) }
    }

    /** OkHttp enqueue + 协程取消联动（协程取消时 Call.cancel）。 */
    private suspend fun fetchBytes(url: String): ByteArray? {
        // If the URL cannot be parsed, the builder throws. That becomes null here instead of an
        // exception.
        val request = runCatching { Request.Builder().url(url).get().build() }.getOrNull() ?: return null
        return suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call. The call then reports onFailure,
            // which the isActive guard ignores.
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path. A non-2xx status, a missing body or a
                    // read error all yield null.
                    val bytes = response.use { resp ->
                        if (!resp.isSuccessful) {
                            null
                        } else {
                            try {
                                resp.body?.bytes()
                            } catch (e: IOException) {
                                null
                            }
                        }
                    }
                    if (cont.isActive) cont.resume(bytes)
                }
            })
        }
    }

    private companion object {
        const val MAX_PARALLEL = 4
        const val DEFAULT_MAX_ENTRIES = 64
        /** 缓存总量上限（按 sizeOf 计价）；超出则 LRU 淘汰。 */
        const val DEFAULT_MAX_BYTES = 32 * 1024 * 1024
    }
}
