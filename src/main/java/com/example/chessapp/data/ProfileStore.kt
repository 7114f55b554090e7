/*
 * Reads and writes the local player's profile fields in one preferences file, filling in a default
 * name and a 1200 rating when they are unset. init must run before any other call. applyEloDelta
 * reads, adjusts and writes the stored rating under the object's lock.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import com.example.chessapp.ai.AiDifficulty
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt

/** Профиль игрока в SharedPreferences: имя, картинки, рейтинг Эло. */
object ProfileStore {
    private const val PREFS = "profile_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NAME = "name"
    private const val KEY_ELO = "elo"
    private const val KEY_AVATAR = "avatar"
    private const val KEY_BACKGROUND = "background"
    private const val KEY_LEVEL_CHOSEN = "level_chosen"
    private const val DEFAULT_NAME = "Игрок"
    private const val DEFAULT_ELO = 1200
    private const val K_FACTOR = 32

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Постоянный идентификатор игрока; создаётся при первом обращении. */
    @Synchronized
    fun userId(): String = prefs.getString(KEY_USER_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_USER_ID, it).apply() }

    /**
     * userId() here may create and store the id on first read.
     */
    fun get(): Profile = Profile(
        userId = userId(),
        name = prefs.getString(KEY_NAME, null) ?: DEFAULT_NAME,
        elo = prefs.getInt(KEY_ELO, DEFAULT_ELO),
        avatarBase64 = prefs.getString(KEY_AVATAR, null),
        backgroundBase64 = prefs.getString(KEY_BACKGROUND, null),
        levelChosen = prefs.getBoolean(KEY_LEVEL_CHOSEN, false)
    )

    /**
     * The name is trimmed before saving; get falls back to the default only when no name was ever
     * stored, so a blank name stays blank.
     */
    fun setName(name: String) = prefs.edit().putString(KEY_NAME, name.trim()).apply()

    /**
     * Passing null removes the stored value, so get then reports no avatar.
     */
    fun setAvatar(base64: String?) = prefs.edit().putString(KEY_AVATAR, base64).apply()

    fun setBackground(base64: String?) = prefs.edit().putString(KEY_BACKGROUND, base64).apply()

    fun resetAvatarToDefault() = setAvatar(null)

    /** Стартовый уровень выбирается один раз. */
    fun setStartingElo(elo: Int) =
        prefs.edit().putInt(KEY_ELO, elo).putBoolean(KEY_LEVEL_CHOSEN, true).apply()

    /**
     * Обновляет рейтинг по формуле Эло: [score] — 1.0 победа, 0.5 ничья, 0.0 поражение.
     * Возвращает изменение рейтинга.
     */
    @Synchronized
    fun applyEloDelta(opponentElo: Int, score: Double): Int {
        val my = prefs.getInt(KEY_ELO, DEFAULT_ELO)
        // The expected score comes from the rating gap. At 1200 against 1600 it is 1 / (1 + 10) ≈
        // 0.091, so a win gives round(32 × 0.909) = +29 and a loss gives round(32 × −0.091) = −3.
        val expected = 1.0 / (1.0 + 10.0.pow((opponentElo - my) / 400.0))
        val delta = (K_FACTOR * (score - expected)).roundToInt()
        prefs.edit().putInt(KEY_ELO, my + delta).apply()
        return delta
    }

    /** Условный рейтинг компьютера на каждом уровне сложности. */
    fun aiNominalElo(d: AiDifficulty): Int = when (d) {
        AiDifficulty.EASY -> 800
        AiDifficulty.MEDIUM -> 1200
        AiDifficulty.HARD -> 1600
        AiDifficulty.EXPERT -> 2000
    }
}
