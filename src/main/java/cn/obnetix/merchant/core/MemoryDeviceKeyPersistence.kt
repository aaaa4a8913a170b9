/*
 * Keeps the device key in a field that starts as initial; clear sets it to null, not back to
 * initial.
 */
package cn.obnetix.merchant.core

/** 内存持久化。 */
class MemoryDeviceKeyPersistence(initial: String? = null) : DeviceKeyPersistence {
    private var value: String? = initial

    override fun read(): String? = value

    override fun write(deviceKey: String) {
        value = deviceKey
    }

    override fun clear() {
        value = null
    }
}
