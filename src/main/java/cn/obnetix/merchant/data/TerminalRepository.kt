/*
 * Caches the registered terminal in a state flow and obtains it from the merchant backend, with a
 * mutex so only one registration runs at a time. withTerminal gets an id from the cache or a fresh
 * registration, then runs the caller's action. On a terminal-unknown API error it clears the
 * cache, registers again and repeats the action once. Every clear bumps an epoch counter, so a
 * registration that began before the clear cannot write its result back.
 */
package cn.obnetix.merchant.data

import android.os.Build
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.isUnknownTerminal
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Terminal 注册/续期 与缓存的单一外观。设备身份本身由 [cn.obnetix.merchant.core.TerminalStore] 提供。
 */
class TerminalRepository(
    private val merchant: MerchantRepository,
    private val terminalStore: TerminalStore,
    private val model: () -> String = { Build.MODEL ?: "" },
    private val appVersion: String = "1.2.81",
) {
    private val _current = MutableStateFlow<Terminal?>(null)
    val current: StateFlow<Terminal?> = _current.asStateFlow()

    // 串行化 register()，使 invalidateAndRetryOnce() 的 invalidate()+register() 与常规自动注册
    // (ensureTerminalId) 不相互覆盖 _current。
    private val registerMutex = Mutex()

    // 每次 invalidate() ++。在 register() 内抓取并在提交前复核，使旧代的响应不能复活一个已被清空的终端。
    private val epoch = AtomicInteger(0)

    /** 注册（或续期）这台终端，由后端签发 `terminal_id`。 */
    suspend fun register(): ApiResult<Terminal> = registerMutex.withLock {
        // Read before the network call; if invalidate() runs meanwhile, the values differ and the
        // terminal is returned but not cached.
        val startedAt = epoch.get()
        val deviceKey = withContext(Dispatchers.IO) { terminalStore.deviceKey() }
        // A blank model is reported as UNKNOWN_MODEL; for example, an empty Build.MODEL is sent as
        // "unknown".
        val result = merchant.registerTerminal(deviceKey, model().ifBlank { UNKNOWN_MODEL }, appVersion)
        when (result) {
            is ApiResult.Ok -> {
                val terminal = result.value.toTerminal()
                // 期间触发了 invalidate()（下一代）则不提交。
                if (epoch.get() == startedAt) _current.value = terminal
                ApiResult.Ok(terminal)
            }
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }
    }

    /**
     * 报废当前缓存的 `terminal_id`：bump 纪元，使进行中的 register() 其响应不会复活已清空的值。
     */
    private fun invalidate() {
        epoch.incrementAndGet()
        // Runs without registerMutex, so it can interleave with register(); the epoch check keeps
        // this null from being overwritten.
        _current.value = null
    }

    /**
     * invalidate→re-register：若 register() 失败则 _current 保持为 null。
     */
    suspend fun invalidateAndRetryOnce(): ApiResult<Terminal> {
        invalidate()
        return register() // _current 仅在成功时提交（失败则为 null）
    }

    /** 清除已注册的终端。同时 bump 纪元，免得进行中的 register() 再把它写回。 */
    fun clearTerminal() = invalidate()

    /**
     * 外部收养一个已注册的终端：把该服务端 id 物化为 [_current]，
     * 以便后续 API 调用无需本地再走一遍注册往返。
     */
    fun adopt(terminal: Terminal) {
        // Sets the value directly, without the mutex or an epoch bump.
        _current.value = terminal
    }

    /**
     * 已注册的 terminal_id。若 [current] 为 null 则注册一次；注册失败时返回 null。
     */
    private suspend fun ensureTerminalId(): String? {
        // A cached id returns without a network call; any non-Ok registration gives null, and the
        // action then receives null.
        current.value?.let { return it.id }
        return (register() as? ApiResult.Ok)?.value?.id
    }

    /**
     * 把一次 terminal 感知的 API 调用执行一次；若它以 terminal_unknown 失败，
     * 则 invalidate 并重新注册一次，再用新 id 重试唯一一次。任何其它结果原样返回且不触发重新注册。
     */
    suspend fun <T> withTerminal(action: suspend (terminalId: String?) -> ApiResult<T>): ApiResult<T> {
        val firstTry = action(ensureTerminalId())
        // Only an ApiError matching isUnknownTerminal leads to re-registration; every other result
        // is returned unchanged.
        if (firstTry !is ApiResult.ApiError || !firstTry.isUnknownTerminal()) return firstTry
        // terminal_unknown：invalidate → register 一次，再跟进唯一一次。
        val reRegistered = invalidateAndRetryOnce()
        // A failed re-registration is returned in place of the action's result, so the action runs
        // at most twice.
        return when (reRegistered) {
            is ApiResult.Ok -> action(reRegistered.value.id)
            is ApiResult.ApiError -> reRegistered
            is ApiResult.Network -> reRegistered
            is ApiResult.Parse -> reRegistered
        }
    }

    private companion object {
        // model 为空时上报的占位值。
        private const val UNKNOWN_MODEL = "unknown"
    }
}
