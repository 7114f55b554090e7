/*
 * Holds at most one unfinished game as a JSON string in preferences: save overwrites it, load
 * returns null when nothing is stored, and clear deletes it. init must run first.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Незаконченная партия против ИИ, чтобы её можно было продолжить. */
object GameSaveStore {
    private const val PREFS = "game_save_prefs"
    private const val KEY_GAME = "saved_game"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * The time control is stored as raw seconds, the form TimeControl.fromSeconds reads back.
     */
    fun save(game: SavedGame) {
        val o = JSONObject()
            .put("fen", game.fen)
            .put("white", game.myColorWhite)
            .put("difficulty", game.difficultyName)
            .put("initial", game.initialSeconds)
            .put("increment", game.incrementSeconds)
        prefs.edit().putString(KEY_GAME, o.toString()).apply()
    }

    fun load(): SavedGame? {
        // getString and the other getters throw JSONException if a stored field is missing.
        val o = JSONObject(prefs.getString(KEY_GAME, null) ?: return null)
        return SavedGame(
            fen = o.getString("fen"),
            myColorWhite = o.getBoolean("white"),
            difficultyName = o.getString("difficulty"),
            initialSeconds = o.getInt("initial"),
            incrementSeconds = o.getInt("increment")
        )
    }

    fun clear() = prefs.edit().remove(KEY_GAME).apply()
}
