/*
 * Loads four fixed raw sounds into one SoundPool on the first init call and plays them by resource
 * id; later init calls do nothing.
 */
package com.example.chessapp.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.example.chessapp.R

/** Короткие звуки партии через SoundPool; на паузе приложения звук останавливается. */
object SoundManager {
    private var pool: SoundPool? = null
    private val soundIds = HashMap<Int, Int>()
    @Volatile private var paused = false

    fun init(context: Context) {
        if (pool != null) return
        val p = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // load returns an id at once but decodes asynchronously, so a play right after init can be
        // silent.
        for (res in listOf(R.raw.snd_move, R.raw.snd_capture, R.raw.snd_check, R.raw.snd_checkmate)) {
            soundIds[res] = p.load(context.applicationContext, res, 1)
        }
        pool = p
    }

    /** Проигрывает звук из R.raw, загруженный в [init]. */
    fun play(rawRes: Int) {
        // While paused no new sounds start, and autoPause has already halted any playing streams.
        if (paused) return
        val id = soundIds[rawRes] ?: return
        // Plays at full volume on both channels, priority 1, no loop and normal rate; it does
        // nothing before init.
        pool?.play(id, 1f, 1f, 1, 0, 1f)
    }

    fun onAppPaused() {
        paused = true
        pool?.autoPause()
    }

    fun onAppResumed() {
        paused = false
        pool?.autoResume()
    }
}
