/*
 * Converts a player announcement to and from the JSON payload of a sync change. toPayload writes
 * short keys, and fromChange reads them back, filling absent fields from the change itself or from
 * fixed defaults. Coordinates are rounded on the way out. A payload that fails to parse yields
 * null and a log entry instead of an exception.
 */
package com.example.chessapp.mesh

import com.example.chessapp.network.NetworkLog
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import org.json.JSONObject

/**
 * Объявление «я в городе» — содержимое события доски.
 */
data class PlayerAnnouncement(
    val userId: String,
    val name: String,
    val elo: Int,
    val hostingGame: Boolean,
    /** Адрес хоста партии; может быть null. */
    val address: String?,
    val viaBluetooth: Boolean,
    val announcedAt: Long,
    /**
     * Примерные координаты владельца объявления. Округляются до ~сотни метров
     * перед отправкой.
     */
    val latitude: Double? = null,
    val longitude: Double? = null,
    /** Отпечаток открытого ключа видимости владельца. */
    val keyFingerprint: String? = null
) {
    /** Содержимое изменения для синхронизации. */
    fun toPayload(): String = JSONObject().apply {
        put("userId", userId)
        put("name", name)
        put("elo", elo)
        put("hosting", hostingGame)
        // A null address or fingerprint is left out entirely, and fromChange turns a missing key
        // back into null.
        address?.let { put("address", it) }
        put("bt", viaBluetooth)
        keyFingerprint?.let { put("fp", it) }
        put("at", announcedAt)
        // Coordinates go out only as a pair: if either is null, neither is written.
        if (latitude != null && longitude != null) {
            put("lat", roundCoordinate(latitude))
            put("lon", roundCoordinate(longitude))
        }
    }.toString()

    companion object {
        /** Грубость координат: шаг 0.001° ≈ 111 м по широте. */
        private const val ROUND_DEGREES = 0.001

        // For example, 55.75396 / 0.001 = 55753.96, which rounds to 55754, and times 0.001 gives
        // about 55.754; floating-point error may leave trailing digits.
        fun roundCoordinate(value: Double): Double =
            Math.round(value / ROUND_DEGREES) * ROUND_DEGREES

        fun changeType(): ChangeType = ChangeType.PROFILE_CHANGED

        fun fromChange(change: Change): PlayerAnnouncement? {
            return try {
                val json = JSONObject(change.payload)
                // A missing userId or "at" falls back to the change's own userId and timestamp.
                PlayerAnnouncement(
                    userId = json.optString("userId", change.userId),
                    name = json.optString("name", "Игрок"),
                    elo = json.optInt("elo", 0),
                    hostingGame = json.optBoolean("hosting", false),
                    address = if (json.has("address")) json.getString("address") else null,
                    viaBluetooth = json.optBoolean("bt", false),
                    announcedAt = json.optLong("at", change.timestamp),
                    keyFingerprint = if (json.has("fp")) json.getString("fp") else null,
                    latitude = if (json.has("lat")) json.getDouble("lat") else null,
                    longitude = if (json.has("lon")) json.getDouble("lon") else null
                )
            } catch (e: Exception) {
                NetworkLog.log("MESH", "Некорректное объявление пропущено")
                null
            }
        }
    }
}
