/*
 * Sets up the app's only activity. On creation it asks the window for the display's highest
 * refresh rate, initializes the sound manager and the stats, save, profile and friends stores with
 * this activity, then installs the Compose root. Pause and resume are passed on to the sound
 * manager, so it learns when the app goes to the background and when it returns.
 */
package com.example.chessapp

import android.os.Build
import android.os.Bundle
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.stats.Stats

class MainActivity : ComponentActivity() {

    /**
     * Выбираем высокую частоту обновления экрана, если устройство её поддерживает.
     */
    private fun enableHighRefreshRate() {
        try {
            // On API 30 and later, a mode id is chosen for the activity's own display. Older
            // versions read the default display instead and set a refresh rate, using 60 if no
            // modes are reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val display = display ?: return
                val params = window.attributes
                // На Android 11+ берём ID режима с максимальной частотой
                // при текущем разрешении.
                params.preferredDisplayModeId = bestDisplayModeId(display)
                window.attributes = params
            } else {
                @Suppress("DEPRECATION")
                val display = windowManager.defaultDisplay
                val params = window.attributes
                @Suppress("DEPRECATION")
                params.preferredRefreshRate = display?.supportedModes
                    ?.maxOfOrNull { it.refreshRate }
                    ?: 60f
                window.attributes = params
            }
        } catch (_: Exception) {
            // Не удалось — остаёмся на частоте по умолчанию.
        }
    }

    /**
     * Only modes with the current physical resolution are kept, so the change affects the rate and
     * not the size. For example, from 1080x2400 at 60 and 120 and 720x1600 at 90, the 1080x2400
     * mode at 120 is picked. The method returns 0, meaning no preference, when the mode or the
     * mode list is missing.
     */
    private fun bestDisplayModeId(display: Display): Int {
        val current = display.mode ?: return 0
        val same = display.supportedModes
            ?.filter {
                it.physicalWidth == current.physicalWidth &&
                    it.physicalHeight == current.physicalHeight
            }
            ?: return 0
        return same.maxByOrNull { it.refreshRate }?.modeId ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window attributes are already set when the first frame
        // is drawn.
        enableHighRefreshRate()
        // Инициализируем звук и хранилища до первого рендера.
        SoundManager.init(this)
        Stats.init(this)
        GameSaveStore.init(this)
        ProfileStore.init(this)
        FriendsStore.init(this)
        setContent {
            ChessAppRoot()
        }
    }

    /** Возвращаемся в приложение — сообщаем об этом SoundManager. */
    override fun onResume() {
        super.onResume()
        SoundManager.onAppResumed()
    }

    /** Уходим в фон — сообщаем об этом SoundManager. */
    override fun onPause() {
        super.onPause()
        SoundManager.onAppPaused()
    }
}
