/*
 * Contract for storing one device key string: read it, overwrite it, or remove it.
 */
package cn.obnetix.merchant.core

/**
 * 设备码的持久化存储。
 */
interface DeviceKeyPersistence {
    fun read(): String?

    fun write(
        deviceKey: String,
    )

    fun clear()
}
