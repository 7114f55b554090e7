package com.example.chessapp.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * Логические часы Лэмпорта для упорядочивания правок. Счётчик хранится в
 * SharedPreferences. При конфликте побеждает большая версия, а при равных —
 * лексикографически больший идентификатор устройства.
 */
class LamportClock(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun next(): Long {
        val value = current() + 1
        prefs.edit().putLong(KEY, value).apply()
        return value
    }

    @Synchronized
    fun observe(remote: Long) {
        if (remote > current()) prefs.edit().putLong(KEY, remote).apply()
    }

    fun current(): Long = prefs.getLong(KEY, 0L)

    companion object {
        private const val PREFS = "lamport_clock"
        private const val KEY = "counter"

        fun wins(versionA: Long, deviceA: String, versionB: Long, deviceB: String): Boolean {
            if (versionA != versionB) return versionA > versionB
            return deviceA > deviceB
        }
    }
}
