/*
 * Manages one persisted P-256 device key pair and the crypto around it. keyPair loads both halves
 * from SharedPreferences or, when either is missing, generates and stores a new pair. publicKey,
 * sign and publicKeyFingerprint all go through it. verify and sharedSecretWith work only from
 * Base64 inputs and need no stored key. Most operations turn exceptions into null or false instead
 * of throwing.
 */
package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

/**
 * Ключ устройства (EC P-256), хранится в SharedPreferences между запусками.
 * Подпись — SHA256withECDSA; эфемерные ключи сессии — ECDH.
 * Ключи передаются как Base64 (X.509 для открытого).
 */
object DeviceKeys {
    private const val PREFS = "device_keys"
    private const val KEY_PUBLIC = "public"
    private const val KEY_PRIVATE = "private"

    /**
     * Synchronized so concurrent first calls cannot each generate and store a different pair.
     */
    @Synchronized
    private fun keyPair(context: Context): KeyPair? = try {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pub = prefs.getString(KEY_PUBLIC, null)
        val priv = prefs.getString(KEY_PRIVATE, null)
        // Both halves are required; if only one is stored, a new pair overwrites both. A stored
        // pair that fails to decode makes this return null rather than regenerate.
        if (pub != null && priv != null) {
            val kf = KeyFactory.getInstance("EC")
            KeyPair(decodePublic(pub), kf.generatePrivate(PKCS8EncodedKeySpec(b64(priv))))
        } else {
            // The device key is made by the same generator as session keys; apply writes in the
            // background.
            generateEphemeral()?.also {
                prefs.edit()
                    .putString(KEY_PUBLIC, encodePublic(it))
                    .putString(KEY_PRIVATE, b64(it.private.encoded))
                    .apply()
            }
        }
    } catch (e: Exception) {
        null
    }

    fun publicKey(context: Context): String? = keyPair(context)?.let { encodePublic(it) }

    fun sign(context: Context, data: String): String? = try {
        keyPair(context)?.let { kp ->
            val s = Signature.getInstance("SHA256withECDSA")
            s.initSign(kp.private)
            s.update(data.toByteArray(Charsets.UTF_8))
            b64(s.sign())
        }
    } catch (e: Exception) {
        null
    }

    fun verify(pubB64: String, data: String, sigB64: String): Boolean = try {
        val s = Signature.getInstance("SHA256withECDSA")
        s.initVerify(decodePublic(pubB64))
        s.update(data.toByteArray(Charsets.UTF_8))
        // False on a malformed key, bad Base64 or a wrong signature.
        s.verify(b64(sigB64))
    } catch (e: Exception) {
        false
    }

    /** Отпечаток своего открытого ключа; null, если ключа нет. */
    fun publicKeyFingerprint(context: Context): String? = publicKey(context)?.let { fingerprintOf(it) }

    /** Отпечаток открытого ключа: первые 8 байт SHA-256 от его Base64-строки, hex. */
    fun fingerprintOf(publicKeyB64: String): String =
        MessageDigest.getInstance("SHA-256").digest(publicKeyB64.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }

    /**
     * X.509 encoded bytes in Base64 without line breaks, the form decodePublic accepts.
     */
    fun encodePublic(kp: KeyPair): String = b64(kp.public.encoded)

    fun generateEphemeral(): KeyPair? = try {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    } catch (e: Exception) {
        null
    }

    /** Общий секрет ECDH своего ключа [kp] и открытого ключа пира. */
    fun sharedSecretWith(kp: KeyPair, peerPubB64: String): ByteArray? = try {
        // Raw ECDH output; null when the peer key fails to decode or does not match the curve.
        KeyAgreement.getInstance("ECDH").run {
            init(kp.private)
            doPhase(decodePublic(peerPubB64), true)
            generateSecret()
        }
    } catch (e: Exception) {
        null
    }

    private fun decodePublic(s: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(s)))

    /**
     * NO_WRAP both ways, so encoded keys and signatures never contain line breaks.
     */
    private fun b64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
