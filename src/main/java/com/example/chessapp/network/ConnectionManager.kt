/*
 * ConnectionManager presents a list of transports to callers as one ConnectionTransport. connect
 * picks the first transport from an order built from preference, stores the peer address for it,
 * and hands it to activate. activate drops the previous transport, forwards the new transport's
 * messages into a shared MessageDispatcher, and mirrors its connectionState into _state through a
 * coroutine in scope. Listeners live on the dispatcher, so they stay registered when the transport
 * changes. disconnect undoes all of this and forces the state to DISCONNECTED.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Прокладка между GameEngine/UI и транспортами.
 */
class ConnectionManager(
    private val scope: CoroutineScope,
    private val transports: List<ConnectionTransport>
) : ConnectionTransport {

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state

    private val _activeTransport = MutableStateFlow<TransportType?>(null)
    val activeTransport: StateFlow<TransportType?> = _activeTransport

    /**
     * With no active transport the type reads as LAN.
     */
    override val type: TransportType get() = _activeTransport.value ?: TransportType.LAN

    /** Пользовательский выбор транспорта */
    var preference: TransportPreference = TransportPreference.AUTO

    private val dispatcher = MessageDispatcher()
    /**
     * current and unsubscribeCurrent are replaced together in activate and cleared together in
     * disconnect.
     */
    private var current: ConnectionTransport? = null
    private var unsubscribeCurrent: (() -> Unit)? = null
    private var watchJob: Job? = null

    /** Адрес пира (BT MAC / LAN IP). */
    private var endpoint: PeerEndpoint? = null

    /** true пока идёт переключение транспорта — отсекаем ложные FAILED/DISCONNECTED */
    private var switching = false

    /** Когда стартовала текущая попытка подключения — для метрики времени */
    private var connectStartedAt = 0L

    /** Порядок транспортов (LAN первым) с учётом настройки; может быть пустым. */
    private fun orderedTransports(): List<ConnectionTransport> {
        // sortedBy is stable, so LAN moves to the front and the others keep their order:
        // [BLUETOOTH, LAN] becomes [LAN, BLUETOOTH]. The preference filter can leave the list
        // empty.
        val base = transports.sortedBy { if (it.type == TransportType.LAN) 0 else 1 }
        return when (preference) {
            TransportPreference.AUTO -> base
            TransportPreference.LAN -> base.filter { it.type == TransportType.LAN }
            TransportPreference.BLUETOOTH -> base.filter { it.type == TransportType.BLUETOOTH }
        }
    }

    /** Доступные транспорты в порядке использования — для UI выбора */
    fun getAvailableTransports(): List<TransportType> = orderedTransports().map { it.type }

    /**
     * Listeners are registered on the dispatcher, not on a transport, so they keep receiving
     * messages after a switch.
     */
    override fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit =
        dispatcher.add(listener)

    fun setEndpoint(peer: PeerEndpoint) { endpoint = peer }

    fun clearEndpoint() { endpoint = null }

    /**
     * Подключение через первый транспорт по порядку. Учитывает настройку
     * каналов связи (preference).
     */
    fun connect(targetId: String? = null, asHost: Boolean = false) {
        val order = orderedTransports()
        val first = order.firstOrNull()?.type ?: TransportType.LAN
        // An existing endpoint only has the address for the first transport's type replaced, and
        // only when targetId is non-null. Without an endpoint, a single-address one is built. With
        // an empty order, first falls back to LAN.
        endpoint = endpoint?.let { ep ->
            when (first) {
                TransportType.LAN -> ep.copy(lanAddress = targetId ?: ep.lanAddress)
                TransportType.BLUETOOTH -> ep.copy(bluetoothAddress = targetId ?: ep.bluetoothAddress)
            }
        } ?: PeerEndpoint.single(first, targetId)
        wasHost = asHost
        val next = order.firstOrNull()
        // With no transport to use, the state goes to FAILED and the current transport is left as
        // it is.
        if (next == null) {
            _state.value = ConnectionState.FAILED
            return
        }
        activate(next, endpoint?.addressFor(next.type), asHost)
    }

    private fun activate(transport: ConnectionTransport, targetId: String?, asHost: Boolean) {
        // switching stays true until the start call below returns. Until then, FAILED or
        // DISCONNECTED events update _state but log no disconnect reason.
        switching = true
        // The old watcher is cancelled before the old transport disconnects, so its shutdown
        // states are not copied into _state.
        watchJob?.cancel()
        current?.disconnect()
        current = transport
        _activeTransport.value = transport.type

        unsubscribeCurrent?.invoke()
        unsubscribeCurrent = transport.addMessageListener { dispatcher.dispatch(it) }

        watchJob = scope.launch {
            transport.connectionState.collect { st ->
                _state.value = st
                // Исходное подключение дошло до CONNECTED — фиксируем метрику времени.
                if (st == ConnectionState.CONNECTED && connectStartedAt > 0) {
                    NetworkMetrics.connectSucceeded(System.currentTimeMillis() - connectStartedAt)
                    connectStartedAt = 0
                }
                if (switching) return@collect   // игнорируем события отключаемой стороны
                if (st == ConnectionState.FAILED || st == ConnectionState.DISCONNECTED) {
                    NetworkLog.reason(transport.type.name, DisconnectReason.REMOTE_DISCONNECTED)
                }
            }
        }

        // Начинаем отсчёт времени подключения для метрики.
        NetworkMetrics.connectStarted()
        // The start time is set before the transport starts, so a CONNECTED that arrives during
        // the start call still has a start time to measure from.
        connectStartedAt = System.currentTimeMillis()
        if (asHost) transport.startHosting()
        else transport.startDiscoveryAndConnect(targetId)
        switching = false
    }

    private var wasHost: Boolean = false

    override fun startHosting() = connect(asHost = true)

    override fun startDiscoveryAndConnect(targetId: String?) = connect(targetId, asHost = false)

    /**
     * With no active transport the message is dropped.
     */
    override fun send(message: GameMessage) { current?.send(message) }

    override fun disconnect() {
        // The subscription is removed and the watcher is cancelled before the transport
        // disconnects. Late messages and states therefore never arrive, and the final DISCONNECTED
        // is set directly.
        unsubscribeCurrent?.invoke()
        unsubscribeCurrent = null
        watchJob?.cancel()
        current?.disconnect()
        current = null
        _activeTransport.value = null
        _state.value = ConnectionState.DISCONNECTED
    }
}
