/*
 * Keeps the merchant login token and its expiry, in epoch seconds, together in one encrypted
 * preferences file behind TokenStore. The file and master key are built lazily on first access, so
 * constructing the store does no crypto or disk work.
 */
package cn.obnetix.merchant.core

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * 商户登录态的 Android 安全存储。
 * 基于 androidx.security.crypto 的 EncryptedSharedPreferences（AES256 加密），
 * 同一套 SP 文件同时落 token 字符串与 exp（epoch 秒）。
 */
class EncryptedTokenStore(context: Context) : TokenStore {

    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "merchant_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun readToken(): String? = prefs.getString(K_TOKEN, null)

    /**
     * The contains check lets a missing expiry come back as null rather than as getLong's default
     * 0.
     */
    override fun readExpiresAt(): Long? =
        if (prefs.contains(K_EXP)) prefs.getLong(K_EXP, 0) else null

    /**
     * Token and expiry go through one editor, so apply saves both together, off the calling
     * thread.
     */
    override fun write(token: String, expiresAtEpochSec: Long) {
        prefs.edit()
            .putString(K_TOKEN, token)
            .putLong(K_EXP, expiresAtEpochSec)
            .apply()
    }

    override fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val K_TOKEN = "merchant_token"
        const val K_EXP = "merchant_exp"
    }
}
