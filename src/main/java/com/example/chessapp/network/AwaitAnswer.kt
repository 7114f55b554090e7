/*
 * Keeps control traffic moving while a caller waits for an answer set.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/**
 * Пока ждём ответа [waiter], отправляем управляющие пакеты из `controlOutbox`,
 * затем возвращаем ответ.
 */
internal suspend fun awaitAnswer(
    waiter: CompletableDeferred<Set<Int>>,
    transport: BleTransport,
): Set<Int> {
    while (!waiter.isCompleted) {
        val control = transport.controlOutbox.tryReceive().getOrNull()
        // An empty outbox costs a 20 ms pause before the next completion check.
        if (control != null) transport.writeRaw(control) else delay(20)
    }
    return waiter.await()
}
