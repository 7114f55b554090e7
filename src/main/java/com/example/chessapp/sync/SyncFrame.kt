/*
 * Defines the three kinds of frame that devices exchange, Hello, Delta and Ack, and converts them
 * to and from a flat JSON object whose "f" key names the kind. toJson writes each kind's fields
 * under short keys. fromJson reads the "f" key first and then rebuilds the matching frame. While
 * reading, it applies the size limits from the companion object and drops Delta entries that break
 * the payload or hop-count rules.
 */
package com.example.chessapp.sync

import com.example.chessapp.network.NetworkLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Кадр, которым обмениваются устройства поверх соединения.
 */
sealed class SyncFrame {

    /**
     * Приветствие: свой id, id владельца и список того, что я уже знаю.
     *
     * [oldestKnownAt] — дата самой ранней локальной записи.
     */
    data class Hello(
        val deviceId: String,
        val userId: String,
        val knownChangeIds: Set<String>,
        val oldestKnownAt: Long = 0L
    ) : SyncFrame()

    /** Пачка записей, которых у получателя ещё нет. */
    data class Delta(val changes: List<Change>, val remaining: Int) : SyncFrame()

    /** Подтверждённо принял вот такие записи. */
    data class Ack(val deviceId: String, val changeIds: List<String>) : SyncFrame()

    fun toJson(): String {
        val obj = JSONObject()
        when (this) {
            is Hello -> {
                obj.put("f", "hello")
                obj.put("deviceId", deviceId)
                obj.put("userId", userId)
                obj.put("known", JSONArray(knownChangeIds.toList()))
                // Read back with optLong and a default of 0, so a Hello that lacks "since" decodes
                // with oldestKnownAt of 0.
                obj.put("since", oldestKnownAt)
            }

            is Delta -> {
                obj.put("f", "delta")
                val arr = JSONArray()
                for (change in changes) {
                    // Each change becomes a nested object through Change.toJson, and fromJson
                    // rebuilds it with Change.fromJson.
                    arr.put(change.toJson())
                }
                obj.put("changes", arr)
                obj.put("remaining", remaining)
            }

            is Ack -> {
                obj.put("f", "ack")
                obj.put("deviceId", deviceId)
                obj.put("ids", JSONArray(changeIds))
            }
        }
        return obj.toString()
    }

    companion object {
        /** Предел размера списка известных id в кадре HELLO. */
        const val MAX_KNOWN_IDS = 5_000

        /** Сколько id подтверждаем одним кадром ACK. */
        const val MAX_ACK_IDS = 500

        /** Сколько записей разом в одном пакете DELTA. */
        const val MAX_CHANGES_PER_DELTA = 200

        /** Предел длины полезной нагрузки одной записи. */
        const val MAX_PAYLOAD_CHARS = 200_000

        /**
         * Returns null for an unknown kind or an oversized list, but a JSONObject error is thrown
         * for malformed text or a missing required key, so callers must handle both outcomes.
         */
        fun fromJson(raw: String): SyncFrame? {
            val obj = JSONObject(raw)
            return when (obj.optString("f")) {
                "hello" -> {
                    val known = obj.getJSONArray("known")
                    // The check runs before any copying, so a frame with 5,001 ids is dropped
                    // whole while one with exactly 5,000 is accepted.
                    if (known.length() > MAX_KNOWN_IDS) {
                        NetworkLog.log(
                            "SYNC",
                            "Слишком большой список известных записей, кадр отброшен"
                        )
                        return null
                    }
                    // A set collapses repeated ids, so ten copies of one id count as one known
                    // change.
                    val ids = HashSet<String>(known.length())
                    for (i in 0 until known.length()) ids.add(known.getString(i))
                    Hello(
                        deviceId = obj.getString("deviceId"),
                        userId = obj.getString("userId"),
                        knownChangeIds = ids,
                        oldestKnownAt = obj.optLong("since", 0L)
                    )
                }

                "delta" -> {
                    val arr = obj.getJSONArray("changes")
                    // An oversized batch rejects the whole frame, whereas the checks below skip
                    // only the offending entry and keep the rest.
                    if (arr.length() > MAX_CHANGES_PER_DELTA) {
                        NetworkLog.log("SYNC", "Слишком много записей в пакете, кадр отброшен")
                        return null
                    }
                    val list = ArrayList<Change>(arr.length())
                    for (i in 0 until arr.length()) {
                        val change = Change.fromJson(arr.getJSONObject(i))
                        // A payload of 200,001 characters skips just this entry.
                        if (change.payload.length > MAX_PAYLOAD_CHARS) {
                            NetworkLog.log(
                                "SYNC",
                                "Запись превышает предел размера, пропущена"
                            )
                            continue
                        }
                        // Записи с некорректными счётчиками пересылок молча пропускаются
                        if (change.hopCount < 0 || change.maxHops !in 1..Change.MAX_ALLOWED_HOPS ||
                            change.hopCount > change.maxHops
                        ) {
                            continue
                        }
                        list.add(change)
                    }
                    // After filtering, the list may be empty. The count is clamped, so -5 becomes
                    // 0, 50,000 becomes 20,000, and a missing field becomes 0.
                    Delta(list, obj.optInt("remaining", 0).coerceIn(0, 20_000))
                }

                "ack" -> {
                    val arr = obj.getJSONArray("ids")
                    val ids = ArrayList<String>(arr.length())
                    // Ids are kept in the order received, including any duplicates.
                    for (i in 0 until arr.length()) ids.add(arr.getString(i))
                    Ack(
                        deviceId = obj.getString("deviceId"),
                        changeIds = ids
                    )
                }

                else -> null
            }
        }
    }
}
