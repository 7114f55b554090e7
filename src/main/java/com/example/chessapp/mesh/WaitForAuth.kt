package com.example.chessapp.mesh

import com.example.chessapp.security.SessionAuth

import kotlinx.coroutines.delay

/**
 * Suspends, checking every 200 ms, with no timeout, until getAuth returns non-null.
 */
suspend fun waitForAuth(getAuth: () -> SessionAuth?) {
    while (getAuth() == null) {
        delay(200)
    }
}
