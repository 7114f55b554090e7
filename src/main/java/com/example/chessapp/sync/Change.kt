package com.example.chessapp.sync

import com.example.chessapp.security.DeviceKeys
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Единица синхронизации — событие «что и когда изменилось».
 * Несёт хеш целостности метаданных и payload, а при наличии signer — ключ автора
 * и подпись этого хеша.
 */
data class Change(
    val changeId: String,        // глобально уникальный идентификатор изменения
    val deviceId: String,        // кто создал (ID устройства)
    val userId: String,          // чей профиль/что меняется
    val timestamp: Long,         // когда создано (автор)
    val type: ChangeType,
    val version: Long,           // версия изменения
    val payload: String,         // JSON с данными
    val hopCount: Int = 0,       // сколько шагов уже прошло от автора (для лимита ретрансляции)
    val maxHops: Int = DEFAULT_MAX_HOPS, // автор ограничивает допустимый путь
    val targetUserId: String? = null, // кому предназначено
    val conversationId: String? = null, // идентификатор беседы
    val integrity: String = "",  // хеш метаданных+payload
    val authorKey: String = "",  // публичный ключ создателя
    val signature: String = "",  // подпись integrity ключом создателя
    val deliveryState: DeliveryState = DeliveryState.PENDING
) {
    /** Можно ли ещё раз переслать это изменение (есть ли запас по hopCount). */
    fun canRelay(): Boolean = hopCount < maxHops

    /** Копия с увеличенным счётчиком шагов — для пересылки дальше по цепи. */
    fun relayed(): Change = copy(hopCount = hopCount + 1)

    /** Совпадает ли сохранённый хеш целостности с вычисленным. */
    fun integrityValid(): Boolean {
        if (integrity.isBlank()) return false
        return integrity == computeIntegrity()
    }

    fun computeIntegrity(): String {
        val s = "$changeId|$deviceId|$userId|$timestamp|${type.name}|$version|" +
                "$payload|${targetUserId.orEmpty()}|${conversationId.orEmpty()}|$maxHops"
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }.take(32)
    }

    /** Подпись автора над вычисленным хешем проверяется ключом authorKey. */
    fun signatureValid(): Boolean {
        if (authorKey.isBlank() || signature.isBlank()) return false
        return DeviceKeys.verify(authorKey, computeIntegrity(), signature)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("changeId", changeId)
        put("deviceId", deviceId)
        put("userId", userId)
        put("timestamp", timestamp)
        put("type", type.name)
        put("version", version)
        put("payload", payload)
        put("hopCount", hopCount)
        put("maxHops", maxHops)
        targetUserId?.let { put("targetUserId", it) }
        conversationId?.let { put("conversationId", it) }
        put("integrity", integrity)
        if (authorKey.isNotEmpty()) put("authorKey", authorKey)
        if (signature.isNotEmpty()) put("signature", signature)
    }

    companion object {
        /** Предел ретрансляции по умолчанию. */
        const val DEFAULT_MAX_HOPS = 4

        /** Верхний предел числа шагов ретрансляции. */
        const val MAX_ALLOWED_HOPS = 8

        /** Callback подписи: по integrity возвращает пару (authorKey, signature). */
        var signer: ((String) -> Pair<String, String>?)? = null

        /**
         * Подпись выполняется автоматически при создании, если signer
         * установлен. Без signer изменение создаётся неподписанным.
         */
        fun create(
            deviceId: String,
            userId: String,
            type: ChangeType,
            payload: String,
            version: Long,
            targetUserId: String? = null,
            conversationId: String? = null,
            maxHops: Int = DEFAULT_MAX_HOPS
        ): Change {
            val unsigned = Change(
                changeId = UUID.randomUUID().toString(),
                deviceId = deviceId,
                userId = userId,
                timestamp = System.currentTimeMillis(),
                type = type,
                version = version,
                payload = payload,
                targetUserId = targetUserId,
                conversationId = conversationId,
                maxHops = maxHops
            )
            val unsignedHashed = unsigned.copy(integrity = unsigned.computeIntegrity())
            val sig = signer?.invoke(unsignedHashed.integrity)
                ?: return unsignedHashed
            return unsignedHashed.copy(
                authorKey = sig.first,
                signature = sig.second
            )
        }

        fun fromJson(o: JSONObject) = Change(
            changeId = o.getString("changeId"),
            deviceId = o.getString("deviceId"),
            userId = o.getString("userId"),
            timestamp = o.getLong("timestamp"),
            type = ChangeType.valueOf(o.getString("type")),
            version = o.getLong("version"),
            payload = o.getString("payload"),
            hopCount = o.optInt("hopCount", 0),
            maxHops = o.optInt("maxHops", DEFAULT_MAX_HOPS),
            targetUserId = if (o.has("targetUserId")) o.getString("targetUserId") else null,
            conversationId = if (o.has("conversationId")) o.getString("conversationId") else null,
            integrity = o.optString("integrity", ""),
            authorKey = o.optString("authorKey", ""),
            signature = o.optString("signature", "")
        )
    }
}
