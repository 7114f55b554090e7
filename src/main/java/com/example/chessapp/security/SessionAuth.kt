package com.example.chessapp.security

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Аутентификация кадров одной сессии: HMAC-SHA256 с ключом, выведенным из общего
 * секрета ECDH, и номера кадров, которые должны только расти.
 */
class SessionAuth(secret: ByteArray) {
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("chess-session".toByteArray() + secret), "HmacSHA256"
    )
    private var sentSeq = 0L
    private var acceptedSeq = 0L

    @Synchronized
    fun nextSeq(): Long = ++sentSeq

    fun tag(data: String): String? = try {
        Base64.encodeToString(mac(data), Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    fun verify(data: String, tag: String): Boolean = try {
        MessageDigest.isEqual(mac(data), Base64.decode(tag, Base64.NO_WRAP))
    } catch (e: Exception) {
        false
    }

    /** Принимает номер кадра, только если он больше всех принятых ранее. */
    @Synchronized
    fun acceptSeq(seq: Long): Boolean {
        if (seq <= acceptedSeq) return false
        acceptedSeq = seq
        return true
    }

    private fun mac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(key); doFinal(data.toByteArray(Charsets.UTF_8)) }
}
