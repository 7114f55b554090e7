package com.example.chessapp.settings

import android.content.Context
import android.content.SharedPreferences

/** Настройки синхронизации: какие каналы включены. */
class SyncSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Bluetooth и Wi-Fi сейчас всегда включены.
    val bluetoothEnabled: Boolean
        get() = true

    val lanEnabled: Boolean
        get() = true

    var relayEnabled: Boolean
        // Сервер включён по умолчанию.
        get() = prefs.getBoolean(KEY_RELAY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_RELAY, value).apply()
        }

    /** Есть ли хоть один реально включённый канал. */
    val anyChannelEnabled: Boolean
        get() = bluetoothEnabled || lanEnabled

    /** Поделиться своей геолокацией с собеседниками.
     *  По умолчанию выключено. */
    var shareLocation: Boolean
        get() = prefs.getBoolean(KEY_SHARE_LOCATION, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SHARE_LOCATION, value).apply()
        }

    /** Искать ли устройства рядом.
     *  По умолчанию вкл. */
    var discoveryEnabled: Boolean
        get() = prefs.getBoolean(KEY_DISCOVERY, true)
        set(value) {
            prefs.edit().putBoolean(KEY_DISCOVERY, value).apply()
        }

    private companion object {
        const val PREFS = "sync_settings"
        const val KEY_BT = "bluetooth_enabled"
        const val KEY_LAN = "lan_enabled"
        const val KEY_RELAY = "relay_enabled"
        const val KEY_SHARE_LOCATION = "share_location"
        const val KEY_DISCOVERY = "discovery_enabled"
    }
}
