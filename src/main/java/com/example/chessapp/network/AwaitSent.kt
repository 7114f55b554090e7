/*
 * Suspends until the waiter completes and returns its Boolean result.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitSent(waiter: CompletableDeferred<Boolean>): Boolean =
    waiter.await()
