package com.example.chessapp.mesh

import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport

import kotlinx.coroutines.delay

/**
 * Polls every 200 ms: it returns true on CONNECTED and false on FAILED, and any other state keeps
 * it waiting with no timeout.
 */
suspend fun awaitConnected(transport: ConnectionTransport): Boolean {
    while (transport.connectionState.value != ConnectionState.CONNECTED) {
        if (transport.connectionState.value == ConnectionState.FAILED) return false
        delay(200)
    }
    return true
}
