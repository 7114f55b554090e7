/*
 * Parses the bundled puzzles.json array into Puzzle objects once per process and serves every
 * later lookup from that cached list. byId and byRatingRange both go through load, so whichever is
 * called first pays for the asset read. A missing required field throws JSONException and leaves
 * nothing cached.
 */
package com.example.chessapp.puzzles

import android.content.Context
import org.json.JSONArray

/** Загружает набор задач из assets/puzzles.json и кеширует его. */
object PuzzleRepository {
    @Volatile private var cached: List<Puzzle>? = null

    fun load(context: Context): List<Puzzle> {
        cached?.let { return it }
        synchronized(this) {
            // Rechecked under the lock so that a thread that waited does not parse the file a
            // second time.
            cached?.let { return it }
            val json = context.assets.open("puzzles.json").bufferedReader().use { it.readText() }
            val array = JSONArray(json)
            val result = ArrayList<Puzzle>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val solutionArr = obj.getJSONArray("solution")
                val solution = (0 until solutionArr.length()).map { solutionArr.getString(it) }
                val themesArr = obj.optJSONArray("themes")
                // themes is optional and becomes an empty list when absent, while solution is
                // required.
                val themes = if (themesArr != null)
                    (0 until themesArr.length()).map { themesArr.getString(it) }
                else
                    emptyList()
                result.add(
                    Puzzle(
                        id = obj.getInt("id"),
                        title = obj.getString("title"),
                        fen = obj.getString("fen"),
                        solutionUci = solution,
                        rating = obj.getInt("rating"),
                        themes = themes,
                    )
                )
            }
            cached = result
            return result
        }
    }

    /**
     * Returns the first match if ids repeat, or null when none matches.
     */
    fun byId(context: Context, id: Int): Puzzle? = load(context).firstOrNull { it.id == id }

    /** Задачи с рейтингом от [min] до [max] включительно. */
    fun byRatingRange(context: Context, min: Int, max: Int): List<Puzzle> =
        load(context).filter { it.rating in min..max }
}
