package com.example.chessapp.network

/** Игрок, найденный в локальной сети; [id] — «host:port», его же принимает startDiscoveryAndConnect. */
data class LanPeer(val name: String, val host: String, val port: Int) {
    val id: String get() = "$host:$port"
}
