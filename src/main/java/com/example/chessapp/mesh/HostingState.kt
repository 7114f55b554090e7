package com.example.chessapp.mesh

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether this device is currently waiting for an opponent to join an open table.
 */
object HostingState {
    private val waiting = AtomicBoolean(false)

    /**
     * The flag is atomic so hosting screens and discovery code on different threads see the same
     * value without locking.
     */
    val isWaitingForOpponent: Boolean get() = waiting.get()

    fun startWaiting() = waiting.set(true)
    fun stopWaiting() = waiting.set(false)
}
