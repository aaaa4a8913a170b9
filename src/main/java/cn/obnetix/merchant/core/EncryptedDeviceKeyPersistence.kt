/*
 * Keeps the device key in an encrypted SharedPreferences file. The master key and the file are
 * created only on the first access to prefs, so constructing the class does no crypto or disk
 * work.
 */
package cn.obnetix.merchant.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 基于 androidx.security.crypto 的 [DeviceKeyPersistence] 实现。
 *
 * 主密钥采用 AES256_GCM 方案；key 名用 AES256-SIV 加密，value 用 AES256-GCM 加密。
 */
class EncryptedDeviceKeyPersistence(
    context: Context,
) : DeviceKeyPersistence {
    /**
     * by lazy uses synchronized mode by default, so concurrent first calls build the preferences
     * only once.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey =
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null if nothing has been written yet or after clear.
     */
    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(deviceKey: String) {
        // commit() 同步写入
        prefs.edit().putString(KEY, deviceKey).commit()
    }

    override fun clear() {
        // apply() writes to disk asynchronously, unlike write, but reads that follow already see
        // the removal in memory.
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val FILE = "merchant_device_prefs"
        const val KEY = "merchant_device_key"
    }
}
