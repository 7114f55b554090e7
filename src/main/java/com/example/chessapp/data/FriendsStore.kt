/*
 * Keeps past opponents as a JSON array string under one preferences key. init must run before list
 * or recordOpponent, and both read the whole array each time; recordOpponent also rewrites it.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Список соперников в SharedPreferences (JSON), по одной записи на userId. */
object FriendsStore {
    private const val PREFS = "friends_prefs"
    private const val KEY_LIST = "friends"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Все записи, недавние — первыми. */
    fun list(): List<FriendEntry> {
        // A missing key reads as an empty list.
        val arr = JSONArray(prefs.getString(KEY_LIST, null) ?: "[]")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            FriendEntry(
                userId = o.getString("userId"),
                name = o.getString("name"),
                elo = o.getInt("elo"),
                avatarBase64 = o.optString("avatar").takeIf { o.has("avatar") },
                lastPlayedMs = o.getLong("at"),
                backgroundBase64 = o.optString("background").takeIf { o.has("background") }
            )
        }.sortedByDescending { it.lastPlayedMs }
    }

    /** Записывает соперника; запись с тем же userId заменяется. */
    @Synchronized
    fun recordOpponent(entry: FriendEntry) {
        // Drops any entry with the same userId, appends the new one and writes the full array
        // back; the order on disk does not matter because list sorts by lastPlayedMs.
        val arr = JSONArray()
        (list().filter { it.userId != entry.userId } + entry).forEach { e ->
            arr.put(JSONObject().apply {
                put("userId", e.userId)
                put("name", e.name)
                put("elo", e.elo)
                e.avatarBase64?.let { put("avatar", it) }
                put("at", e.lastPlayedMs)
                e.backgroundBase64?.let { put("background", it) }
            })
        }
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }
}
