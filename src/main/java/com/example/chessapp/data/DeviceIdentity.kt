/*
 * Returns a random UUID kept in its own preferences file, generating and saving it on the first
 * call.
 */
package com.example.chessapp.data

import android.content.Context
import java.util.UUID

/** Идентификатор этой установки приложения; создаётся один раз. */
object DeviceIdentity {
    private const val PREFS = "device_identity"
    private const val KEY_ID = "device_id"

    /**
     * Synchronized so two first calls cannot store different ids.
     */
    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
    }
}
