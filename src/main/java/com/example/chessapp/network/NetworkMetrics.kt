/*
 * Counts connection attempts and successes with their durations. Every method is synchronized on
 * the object, and each change bumps updated so observers know to call asText() again.
 */
package com.example.chessapp.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Счётчики подключений; [updated] меняется при каждом изменении. */
object NetworkMetrics {
    private var started = 0
    private var succeeded = 0
    private var lastMs = 0L
    private var totalMs = 0L
    private val _updated = MutableStateFlow(0L)
    val updated: StateFlow<Long> = _updated

    @Synchronized fun connectStarted() {
        started++
        _updated.value++
    }

    @Synchronized fun connectSucceeded(ms: Long) {
        succeeded++
        lastMs = ms
        totalMs += ms
        _updated.value++
    }

    @Synchronized fun asText(): String = buildString {
        appendLine("Попыток подключения: $started")
        appendLine("Успешных: $succeeded")
        // Integer average: 3 successes totalling 1000 ms show 333 ms. The line is skipped when
        // nothing succeeded, so there is no division by zero.
        if (succeeded > 0) appendLine("Время подключения: последнее $lastMs мс, среднее ${totalMs / succeeded} мс")
    }
}
