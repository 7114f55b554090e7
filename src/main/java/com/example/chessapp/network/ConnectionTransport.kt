package com.example.chessapp.network

import kotlinx.coroutines.flow.StateFlow

/** Канал связи с соперником (LAN, Bluetooth LE или их диспетчер). */
interface ConnectionTransport {
    val type: TransportType
    val connectionState: StateFlow<ConnectionState>

    /** Подписка на входящие сообщения; возвращает функцию отписки. */
    fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit
    fun startHosting()
    fun startDiscoveryAndConnect(targetId: String? = null)
    fun send(message: GameMessage)
    fun disconnect()
}
