package com.example.chessapp.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Доступ к состоянию исключения из оптимизации батареи: проверка и переход
 * в настройки.
 */
object BatteryOptimization {

    /** true, если приложение уже не ограничено в фоновой работе. */
    fun isIgnoring(context: Context): Boolean {
        // With no PowerManager, the app is treated as unrestricted so callers don't prompt
        // pointlessly.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            // При ошибке считаем, что ограничений нет.
            true
        }
    }

    /** Открыть настройки приложения, а если не вышло — системный список оптимизации батареи. */
    fun openSettings(context: Context) {
        val packageScreen = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + context.packageName))
        val batteryScreen = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // The app details screen is tried first and the system battery list is the fallback. The
        // first screen that starts ends the method.
        for (intent in listOf(packageScreen, batteryScreen)) {
            try {
                // NEW_TASK lets this start from a non-Activity context.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            } catch (e: Exception) {
                // пробуем следующий
            }
        }
        // Reached only when neither screen could be opened.
        NetworkLog.log("SYS", "Не удалось открыть настройки батареи")
    }
}
