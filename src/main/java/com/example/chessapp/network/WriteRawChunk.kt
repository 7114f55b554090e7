/*
 * Forwards a chunk unchanged to the transport's writeRaw.
 */
package com.example.chessapp.network

internal suspend fun BleTransport.writeRawChunk(data: ByteArray) {
    writeRaw(data)
}
