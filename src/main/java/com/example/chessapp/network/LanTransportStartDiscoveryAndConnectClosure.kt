/*
 * Opens a TCP socket to the resolved peer with an 8000 ms connect timeout and keep-alive enabled.
 * On success it becomes the transport's active socket before onConnected takes over. On
 * IOException it records an error and sets the state to FAILED.
 */
package com.example.chessapp.network

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** Opens the TCP connection to the peer and hands it to [LanTransport.onConnected]. */
internal class LanTransportStartDiscoveryAndConnectClosure(
    private val host: String,
    private val port: Int,
    private val transport: LanTransport,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val sock = Socket()
            sock.tcpNoDelay = true
            // Detect peers that disappeared without sending TCP FIN.
            sock.keepAlive = true
            sock.connect(InetSocketAddress(host, port), 8000)
            // This is assigned first because readers compare their socket with transport.socket
            // and stop once they differ.
            transport.socket = sock
            transport.onConnected(sock)
        } catch (e: IOException) {
            transport.lastError = "Не удалось подключиться к $host:$port — ${e.message}"
            NetworkLog.reason("LAN", DisconnectReason.CONNECT_TIMEOUT, "$host:$port")
            transport._connectionState.value = ConnectionState.FAILED
        }
    }
}
