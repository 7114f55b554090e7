/*
 * Keeps local results of games against the computer in SharedPreferences, along with a capped
 * history of recent outcomes and the last puzzle ID. init must run first. Until then prefs()
 * yields null, so every reader returns its default and every recorder does nothing. Each record
 * call updates the counters, then appends +1, 0 or -1 to the history, which ratingCurve turns into
 * a running sum.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.roundToInt

/**
 * Локальная статистика игрока против компьютера: победы, всего игр, серия побед подряд,
 * ready-to-use «кривая рейтинга» (искусственная, без серверного рейтинга).
 */
object Stats {
    private const val PREFS = "chess_stats_prefs"
    private const val KEY_WINS = "wins_vs_ai"
    private const val KEY_GAMES = "games_played_vs_ai"
    private const val KEY_STREAK = "current_streak"
    private const val KEY_HISTORY = "result_history_vs_ai"
    private const val HISTORY_LIMIT = 20

    /**
     * Stored as the application context; it stays null until init is called.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Opens the preferences anew on each call. Before init it returns null, which callers treat as
     * no data.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun wins(): Int = prefs()?.getInt(KEY_WINS, 0) ?: 0
    fun gamesPlayed(): Int = prefs()?.getInt(KEY_GAMES, 0) ?: 0

    /** Процент побед в % против ИИ (0..100), или 0 при 0 играх. */
    fun winPercent(): Int {
        val games = gamesPlayed()
        if (games == 0) return 0
        // Rounded, not truncated: 2 wins in 3 games is 66.67, reported as 67.
        return ((wins() * 100f) / games).roundToInt()
    }

    /** Серия побед подряд (текущая). */
    fun streak(): Int = prefs()?.getInt(KEY_STREAK, 0) ?: 0

    fun recordWinVsAi() {
        val p = prefs() ?: return
        p.edit()
            .putInt(KEY_WINS, p.getInt(KEY_WINS, 0) + 1)
            .putInt(KEY_GAMES, p.getInt(KEY_GAMES, 0) + 1)
            .putInt(KEY_STREAK, p.getInt(KEY_STREAK, 0) + 1)
            .apply()
        // The history is saved in a separate edit, after the counter batch is applied.
        appendHistory(+1)
    }

    /**
     * A loss, like a draw, counts as a game and resets the streak to zero.
     */
    fun recordLossVsAi() {
        val p = prefs() ?: return
        p.edit()
            .putInt(KEY_GAMES, p.getInt(KEY_GAMES, 0) + 1)
            .putInt(KEY_STREAK, 0)
            .apply()
        appendHistory(-1)
    }

    fun recordDrawVsAi() {
        val p = prefs() ?: return
        p.edit()
            .putInt(KEY_GAMES, p.getInt(KEY_GAMES, 0) + 1)
            .putInt(KEY_STREAK, 0)
            .apply()
        appendHistory(0)
    }

    private fun appendHistory(delta: Int) {
        val p = prefs() ?: return
        val current = readHistory()
        // Only the newest 20 entries are kept, so with 20 stored, a new result drops the oldest.
        val updated = (current + delta).takeLast(HISTORY_LIMIT)
        p.edit().putString(KEY_HISTORY, updated.joinToString(",")).apply()
    }

    private fun readHistory(): List<Int> {
        // Stored as comma-separated integers. Entries that fail to parse are skipped.
        val raw = prefs()?.getString(KEY_HISTORY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.split(",").mapNotNull { it.toIntOrNull() }
    }

    /**
     * Ready-to-use «кривая рейтинга» (искусственная, без серверного рейтинга): кумулятивная сумма
     * результатов последних игр против ИИ. Рост — серия побед, падение — серия поражений.
     */
    fun ratingCurve(): List<Int> {
        val history = readHistory()
        var sum = 0
        // The curve starts at 0, so history [1, 1, -1] yields [0, 1, 2, 1].
        val points = mutableListOf(0)
        for (delta in history) {
            sum += delta
            points.add(sum)
        }
        // With an empty history the result is [0, 0], so callers always get at least two points.
        if (points.size < 2) points.add(0)
        return points
    }

    // ID последнего пазла; по умолчанию 1.
    private const val KEY_LAST_PUZZLE_ID = "last_puzzle_id"

    /**
     * Returns 1 both when nothing is stored and before init.
     */
    fun lastPuzzleId(): Int = prefs()?.getInt(KEY_LAST_PUZZLE_ID, 1) ?: 1

    fun setLastPuzzleId(id: Int) {
        prefs()?.edit()?.putInt(KEY_LAST_PUZZLE_ID, id)?.apply()
    }
}
