/*
 * Keeps a bounded in-memory list of network events, each also written to Logcat, plus the latest
 * disconnect reason as a StateFlow. reason() updates that flow and then logs the reason's text.
 * asText() renders the list under the same lock the writers use.
 */
package com.example.chessapp.network

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Журнал сетевых событий (последние [MAX_EVENTS]) и последняя причина обрыва. */
object NetworkLog {
    private const val MAX_EVENTS = 200
    private val events = ArrayDeque<NetworkEvent>()
    private val _lastReason = MutableStateFlow(DisconnectReason.NONE)
    val lastReason: StateFlow<DisconnectReason> = _lastReason

    fun log(tag: String, text: String) {
        Log.i("Net/$tag", text)
        synchronized(events) {
            events.addLast(NetworkEvent(System.currentTimeMillis(), tag, text))
            // The oldest event goes once the count passes MAX_EVENTS, so at most 200 remain.
            if (events.size > MAX_EVENTS) events.removeFirst()
        }
    }

    fun reason(tag: String, reason: DisconnectReason, detail: String? = null) {
        _lastReason.value = reason
        log(tag, reason.userText + (detail?.let { ": $it" } ?: ""))
    }

    fun asText(): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("HH:mm:ss", Locale.US)
        return synchronized(events) {
            events.joinToString("\n") { "${format.format(Date(it.at))} [${it.transport}] ${it.text}" }
        }
    }
}
