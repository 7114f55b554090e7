package com.example.chessapp.network

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Lightweight dispatcher for live events:
 * listeners are registered independently and removed through the function returned by [add].
 * Past messages are not replayed to new listeners.
 * A broken listener cannot break the others.
 */
class MessageDispatcher {
    private val listeners = CopyOnWriteArrayList<(GameMessage) -> Unit>()

    fun add(listener: (GameMessage) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    fun dispatch(message: GameMessage) {
        for (listener in listeners) {
            try {
                listener(message)
            } catch (e: Exception) {
                // Isolate bugs in one listener from the dispatcher and other subscribers.
            }
        }
    }

    fun clear() = listeners.clear()
}
