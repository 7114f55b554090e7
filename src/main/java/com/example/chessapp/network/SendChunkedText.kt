/*
 * Passes JSON text straight to the transport's sendChunked.
 */
package com.example.chessapp.network

internal suspend fun BleTransport.sendChunkedText(json: String) {
    sendChunked(json)
}
