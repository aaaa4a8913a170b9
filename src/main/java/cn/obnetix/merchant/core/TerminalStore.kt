/*
 * Supplies a persistent device key, creating and storing one on first use.
 */
package cn.obnetix.merchant.core

import java.util.UUID

/**
 * 设备码库：不存过期时间；与登录 token 独立。
 * 持久化经 [persistence]；读缺省或为空白时生成并写入新 UUID。
 */
class TerminalStore(private val persistence: DeviceKeyPersistence) {

    private val lock = Any()

    fun deviceKey(): String =
        synchronized(lock) {
            persistence.read()?.takeIf { it.isNotBlank() } ?: run {
                val fresh = UUID.randomUUID().toString()
                persistence.write(fresh)
                fresh
            }
        }

    /** 显式清除；下次 [deviceKey] 将生成新码。 */
    fun clearDeviceKey() {
        persistence.clear()
    }
}
