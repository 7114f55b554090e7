/*
 * Holds one BleTransport and one LanTransport per process, built on first request from the
 * application context and sharing a supervisor-job scope, so one failed child coroutine does not
 * cancel the others. releaseForGame touches only transports that already exist, while
 * resumeDiscovery creates any that are missing.
 */
package com.example.chessapp.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide transport instances, created lazily on the application context and
 * sharing one coroutine scope.
 */
object Transports {
    @Volatile private var ble: BleTransport? = null
    @Volatile private var lan: LanTransport? = null
    private val scope = CoroutineScope(SupervisorJob())

    /**
     * Double-checked locking: the volatile read skips the lock once the field is set, and the
     * second check inside the lock stops two threads from building two instances.
     */
    fun ble(context: Context): BleTransport = ble ?: synchronized(this) {
        ble ?: BleTransport(context.applicationContext, scope).also { ble = it }
    }

    fun lan(context: Context): LanTransport = lan ?: synchronized(this) {
        lan ?: LanTransport(context.applicationContext, scope).also { lan = it }
    }

    /** Stops discovery on the transports already created, for the duration of a
     *  game; [resumeDiscovery] restarts presence afterwards. */
    fun releaseForGame() {
        ble?.stopDiscovery()
        lan?.stopDiscovery()
    }

    /** Restarts presence on both transports. */
    fun resumeDiscovery(context: Context) {
        ble(context).startPresence()
        lan(context).startPresence()
    }
}
