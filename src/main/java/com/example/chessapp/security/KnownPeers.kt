/*
 * Pins each peer's public key on first use. verifyAndRemember checks the signature over a payload
 * built by profilePayload, then compares the key with the one stored under userId, storing it on
 * first sight. forget removes a pin, so the next key is taken as first seen.
 */
package com.example.chessapp.security

import android.content.Context
import org.json.JSONArray

/**
 * Закреплённые открытые ключи собеседников (userId → ключ): первый увиденный
 * ключ запоминается, другой ключ для того же userId отклоняется.
 */
class KnownPeers(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Строка профиля, которую подписывает отправитель и заново строит получатель. */
    fun profilePayload(
        userId: String,
        name: String,
        elo: Int,
        avatarBase64: String?,
        backgroundBase64: String?,
        ephemeralKey: String
    ): String = JSONArray(listOf(userId, name, elo, avatarBase64.orEmpty(), backgroundBase64.orEmpty(), ephemeralKey)).toString()

    @Synchronized
    fun verifyAndRemember(userId: String, publicKey: String?, signedPayload: String, signature: String?): TrustResult {
        // Missing key or signature is UNSIGNED before any check, and a bad signature never pins a
        // key.
        if (publicKey == null || signature == null) return TrustResult.UNSIGNED
        if (!DeviceKeys.verify(publicKey, signedPayload, signature)) return TrustResult.BAD_SIGNATURE
        val pinned = publicKeyOf(userId)
        return when {
            pinned == null -> {
                // Synchronized, so two calls on this instance cannot both report FIRST_SEEN for
                // one userId.
                prefs.edit().putString(userId, publicKey).apply()
                TrustResult.FIRST_SEEN
            }
            pinned == publicKey -> TrustResult.TRUSTED
            else -> TrustResult.KEY_MISMATCH
        }
    }

    fun publicKeyOf(userId: String): String? = prefs.getString(userId, null)

    fun forget(userId: String) = prefs.edit().remove(userId).apply()

    private companion object {
        const val PREFS = "known_peers"
    }
}
