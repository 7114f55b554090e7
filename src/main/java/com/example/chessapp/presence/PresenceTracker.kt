/*
 * Records and reads when each contact was last seen, storing a timestamp and its source in the app
 * database. markSeen stamps the current time, and applyRemote stores a received time only if it is
 * newer. presenceOf turns the stored time's age and source into ONLINE, RECENT or OFFLINE for
 * display.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase
import org.json.JSONObject

/**
 * Учёт того, когда контакты были в сети; данные хранятся в локальной БД.
 */
class PresenceTracker(context: Context) {

    private val db = AppDatabase.get(context)

    /** Фиксирует, что контакт виден сейчас. [source] — откуда пришёл факт. */
    fun markSeen(userId: String, source: String = "local") {
        db.updatePresence(userId, System.currentTimeMillis(), source)
    }

    /**
     * Сохраняет присланную отметку [seenAt], только если она строго позже уже известной.
     */
    fun applyRemote(userId: String, seenAt: Long, source: String = "relay") {
        val prevAt = db.lastSeen(userId)
        // A contact never seen compares against 0, so any positive seenAt is stored; an equal
        // timestamp is ignored.
        if (seenAt > (prevAt ?: 0L)) {
            db.updatePresence(userId, seenAt, source)
        }
    }

    /** Наша текущая "последняя активность" для рассылки контактам. */
    fun buildPresencePayload(): String {
        return JSONObject().put("seenAt", System.currentTimeMillis()).toString()
    }

    /** Текущее состояние присутствия для UI. */
    fun presenceOf(userId: String): Presence {
        val lastSeen = db.lastSeen(userId) ?: return Presence(PresenceState.OFFLINE, null)
        val ageMs = System.currentTimeMillis() - lastSeen
        // Факт, пришедший через relay, считаем не более чем RECENT.
        val relayOnly = db.presenceSource(userId) == "relay"
        val state = when {
            // Example: a relay fact 60 s old is RECENT, while the same age from a local source is
            // ONLINE; a fact 31 minutes old is OFFLINE either way.
            ageMs <= ONLINE_WINDOW_MS && !relayOnly -> PresenceState.ONLINE
            ageMs <= RECENT_WINDOW_MS               -> PresenceState.RECENT
            else                                    -> PresenceState.OFFLINE
        }
        return Presence(state, lastSeen)
    }

    companion object {
        /** Не старше 2 минут — ONLINE. */
        const val ONLINE_WINDOW_MS    = 120_000L
        /** Не старше 30 минут — RECENT, дальше OFFLINE. */
        const val RECENT_WINDOW_MS    = 30 * 60_000L

        /** Читаемая русская строка "когда был в сети". */
        fun formatLastSeen(lastSeenAt: Long?): String {
            if (lastSeenAt == null) return "—"
            // Integer division floors, so 90 minutes gives "1 ч назад" and 2000 minutes gives "1
            // дн назад"; a future timestamp gives negative minutes and falls into "только что".
            val minutes = (System.currentTimeMillis() - lastSeenAt) / 60_000L
            return when {
                minutes < 1  -> "только что"
                minutes < 60 -> "$minutes мин назад"
                minutes < 24 * 60 -> "${minutes / 60} ч назад"
                else -> "${minutes / (24 * 60)} дн назад"
            }
        }
    }
}
