package com.example.chessapp.network

import android.Manifest
import android.os.Build

/**
 * Канонические списки разрешений приложения — одна точка правды.
 */
object AppPermissions {

    /** Разрешения для старта Bluetooth-радара. */
    val bluetooth: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31 Bluetooth needs these runtime permissions in place of the legacy pair.
        listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
    } else {
        listOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    }

    /**
     * Разрешения для режима «рядом сидящий» (Nearby Connections).
     * До Android 12 дополнительно нужна точная геолокация.
     */
    val nearby: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
    } else {
        // Before API 31, device discovery also requires fine location, which is why this list
        // differs from the Bluetooth one.
        listOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * Полный набор для «шахмат по городу»: разрешения режима «рядом» +
     * уведомления на Android 13+.
     */
    val meshCity: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33. Older versions reuse
        // the nearby list unchanged.
        nearby + Manifest.permission.POST_NOTIFICATIONS
    } else {
        nearby
    }

    /** Только приблизительная геолокация. */
    val location: List<String> = listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
}
