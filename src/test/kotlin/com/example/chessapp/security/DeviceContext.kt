package com.example.chessapp.security

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File

/** Another "device" in the same JVM: its own SharedPreferences and databases under a name prefix. */
class DeviceContext(base: Context, private val device: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$device.$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("$device.$name")
}
