/*
 * Lets a caller hold a sync session open while the engine still has work to do, by polling its
 * remaining count and the link state.
 */
package com.example.chessapp.mesh

import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.sync.SyncEngine

import kotlinx.coroutines.delay

// Returns once the link drops or three polls in a row found nothing left to sync.
suspend fun pollEngine(engine: SyncEngine, transport: ConnectionTransport) {
    var emptyPolls = 0
    while (true) {
        delay(500)
        if (engine.remainingCount() == 0) {
            emptyPolls++
        } else {
            emptyPolls = 0
        }
        // For example, counts of 0, 2, 0, 0, 0 return on the fifth poll, about 2.5 s in, because
        // the 2 resets the run.
        if (transport.connectionState.value != ConnectionState.CONNECTED || emptyPolls >= 3) return
    }
}
