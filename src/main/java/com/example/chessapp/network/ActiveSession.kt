/*
 * Holds one process-wide flag telling whether a game is in progress; AtomicBoolean lets any thread
 * read and set it.
 */
package com.example.chessapp.network

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Признак активной игры.
 */
object ActiveSession {
    private val gameActive = AtomicBoolean(false)

    val isGameActive: Boolean get() = gameActive.get()

    fun markGameStarted() {
        gameActive.set(true)
    }

    fun markGameEnded() {
        gameActive.set(false)
    }
}
