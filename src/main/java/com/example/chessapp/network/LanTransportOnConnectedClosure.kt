package com.example.chessapp.network

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/**
 * Reads line-delimited messages from [sock] and dispatches them until the stream ends,
 * a line is too long, or the socket is no longer the active one.
 */
internal class LanTransportOnConnectedClosure(
    private val sock: Socket,
    private val transport: LanTransport,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = transport.readBoundedLine(reader)
                if (line !is LanTransport.LineResult.EndOfStream) {
                    if (sock !== transport.socket) return
                    if (line !is LanTransport.LineResult.TooLong) {
                        try {
                            transport.dispatcher.dispatch(
                                GameMessage.fromJson((line as LanTransport.LineResult.Line).text)
                            )
                        } catch (e: Exception) {
                            // Skip malformed input and continue reading the stream.
                            NetworkLog.log("LAN", "Некорректное сообщение пропущено")
                        }
                        continue
                    }
                    NetworkLog.reason("LAN", DisconnectReason.MESSAGE_TOO_LARGE)
                }
                if (sock === transport.socket) transport._connectionState.value = ConnectionState.DISCONNECTED
                break
            }
        } catch (e: IOException) {
            if (sock === transport.socket) transport._connectionState.value = ConnectionState.DISCONNECTED
        }
    }
}
