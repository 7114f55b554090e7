/*
 * Runs a game link over the local network. A TCP server on an OS-chosen port is advertised through
 * NsdManager, other advertisers are found and their addresses resolved one at a time, and outgoing
 * connections go to a parsed "host:port". Incoming sockets adopted by acceptLoop and outgoing
 * connects both end in onConnected. It sets up an unlimited outbox channel drained by a writer
 * coroutine, then launches the reader, and send only enqueues JSON lines. closeSocket must run
 * before a new socket is adopted, so the previous outbox and socket are closed first. shutdown
 * tears down discovery, advertisement, connection and server in that order.
 */
package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.example.chessapp.data.ProfileStore
import java.io.BufferedReader
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Связь по локальной сети: TCP-сервер на всех интерфейсах (свободный порт), объявление и поиск
 * через NsdManager, подключение по найденному соседу или по введённому «host:port».
 * Одно сообщение — одна строка JSON.
 */
class LanTransport(private val context: Context, internal val scope: CoroutineScope) : ConnectionTransport {

    /**
     * Outcome of readBoundedLine: a complete line, a line over the limit, or end of stream with
     * nothing buffered.
     */
    sealed class LineResult {
        data class Line(val text: String) : LineResult()
        data object TooLong : LineResult()
        data object EndOfStream : LineResult()
    }

    override val type: TransportType = TransportType.LAN
    /**
     * Mutable within the module; connectionState exposes the same flow read-only.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState
    /**
     * Listeners added through addMessageListener are registered here.
     */
    internal val dispatcher = MessageDispatcher()
    /**
     * Set to a readable message when startDiscoveryAndConnect rejects the address.
     */
    @Volatile internal var lastError: String? = null

    /** Активный сокет; читатель прежнего сокета по нему узнаёт, что устарел. */
    @Volatile internal var socket: Socket? = null
    /**
     * Kept open and reused by startPresence; its local port feeds hostAddressForManualEntry and
     * isSelfEndpoint.
     */
    @Volatile internal var serverSocket: ServerSocket? = null
    /**
     * Channel of the current connection only; it is replaced or closed under synchronized(this) in
     * onConnected and closeSocket, and send reads it under the same lock.
     */
    private var outbox: Channel<String>? = null

    /**
     * Null when the lookup throws or returns something else; the nsd!! calls below then throw into
     * their own catch blocks and only log.
     */
    private val nsd: NsdManager? by lazy {
        try { context.getSystemService(Context.NSD_SERVICE) as? NsdManager } catch (e: Exception) { null }
    }
    /**
     * Non-null once registerService returned; startPresence will not register a second time, and a
     * failed registration resets it so a later call can retry.
     */
    private var registration: NsdManager.RegistrationListener? = null
    /**
     * The active discovery listener, which stopDiscovery needs to stop it.
     */
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Found services waiting to be resolved; guarded, together with resolving, by
     * synchronized(resolveQueue).
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while one resolve is in flight, so drainResolveQueue never starts a second.
     */
    private var resolving = false

    /** «ip:port» для ручного ввода соперником, пока открыт сервер. */
    val hostAddressForManualEntry: String?
        get() {
            // Null when no server is open, since there is nothing to connect to.
            val server = serverSocket?.takeIf { !it.isClosed } ?: return null
            // First IPv4, non-loopback address of any interface that is up and not loopback; an
            // exception or no match gives null.
            val ip = try {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.toList() }
                    .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
            } catch (e: Exception) { null } ?: return null
            return "$ip:${server.localPort}"
        }

    /**
     * Returns the remover produced by the dispatcher.
     */
    override fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit = dispatcher.add(listener)

    override fun startHosting() {
        // Drops any current connection, then waits in CONNECTING until acceptLoop adopts an
        // incoming socket.
        closeSocket()
        _connectionState.value = ConnectionState.CONNECTING
        startPresence()
    }

    /** Сервер и объявление в сети: соседи видят нас и могут подключиться. */
    fun startPresence() {
        // Reuses an open server, else binds port 0 so the OS picks a free port and starts
        // acceptLoop on IO. On bind failure it logs and returns without advertising or changing
        // state.
        val server = serverSocket?.takeIf { !it.isClosed } ?: try {
            ServerSocket(0).also { s ->
                serverSocket = s
                scope.launch(Dispatchers.IO) { acceptLoop(s) }
            }
        } catch (e: IOException) {
            NetworkLog.log("LAN", "Не удалось открыть порт: ${e.message}")
            return
        }
        // Only one advertisement per transport, even if the server was reopened.
        if (registration != null) return
        try {
            val info = NsdServiceInfo().apply {
                // Service name is the profile name cut to 40 characters.
                serviceName = ProfileStore.get().name.take(40)
                serviceType = SERVICE_TYPE
                port = server.localPort
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) = NetworkLog.log("LAN", "Объявлены как ${info.serviceName}")
                override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
                    NetworkLog.log("LAN", "Объявление не удалось, код $code")
                    registration = null
                }
                override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
                override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) = Unit
            }
            // registration is set only after registerService returns without throwing.
            nsd!!.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            registration = listener
        } catch (e: Exception) {
            NetworkLog.log("LAN", "Объявление в сети недоступно: ${e.message ?: e::class.simpleName}")
        }
    }

    /**
     * Runs on IO until the server closes; accept throwing IOException, as it does when the server
     * is closed, ends the loop.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val sock = try { server.accept() } catch (e: IOException) { return }
            // Пока идёт связь, новых не принимаем.
            if (_connectionState.value == ConnectionState.CONNECTED) {
                sock.close()
                continue
            }
            // No Nagle delay, so each small JSON line goes out at once; keep-alive lets a dead
            // peer eventually surface as an IO error.
            sock.tcpNoDelay = true
            sock.keepAlive = true
            // The previous socket and its outbox are closed before the new one becomes current.
            closeSocket()
            socket = sock
            onConnected(sock)
        }
    }

    /** Цель — «host:port» (id найденного соседа или ввод вручную). */
    override fun startDiscoveryAndConnect(targetId: String?) {
        closeSocket()
        // Splits at the last colon, so bracketed IPv6 works: "[::1]:5000" gives host "::1" and
        // port 5000. Text without a colon yields an empty host and is rejected.
        val host = targetId?.substringBeforeLast(':', "")?.trim()?.removeSurrounding("[", "]")
        val port = targetId?.substringAfterLast(':', "")?.trim()?.toIntOrNull()
        if (host.isNullOrEmpty() || port == null || port !in 1..65535) {
            lastError = "Адрес нужно ввести как host:port"
            NetworkLog.reason("LAN", DisconnectReason.BAD_ADDRESS, targetId.orEmpty())
            _connectionState.value = ConnectionState.FAILED
            return
        }
        _connectionState.value = ConnectionState.CONNECTING
        // The connect runs off the main thread in a coroutine built from host, port and this
        // transport.
        scope.launch(Dispatchers.IO, block = LanTransportStartDiscoveryAndConnectClosure(host, port, this))
    }

    internal fun onConnected(sock: Socket) {
        val out = Channel<String>(Channel.UNLIMITED)
        // Closing the previous outbox ends that connection's writer loop.
        synchronized(this) { outbox?.close(); outbox = out }
        // Writer: one line plus '\n' per message, flushed each time; the loop ends when the
        // channel closes. An IO error reports DISCONNECTED only while this socket is still
        // current.
        scope.launch(Dispatchers.IO) {
            try {
                val writer = sock.getOutputStream().bufferedWriter(Charsets.UTF_8)
                for (line in out) {
                    writer.write(line)
                    writer.write("\n")
                    writer.flush()
                }
            } catch (e: IOException) {
                if (sock === socket) _connectionState.value = ConnectionState.DISCONNECTED
            }
        }
        // CONNECTED is set after the writer exists, so sends made from that point are queued, and
        // before the reader starts.
        _connectionState.value = ConnectionState.CONNECTED
        scope.launch(Dispatchers.IO, block = LanTransportOnConnectedClosure(sock, this))
    }

    /** Строка до '\n', но не длиннее [MAX_LINE_CHARS]. */
    internal fun readBoundedLine(reader: BufferedReader): LineResult {
        val sb = StringBuilder()
        while (true) {
            val c = reader.read()
            if (c == -1) return if (sb.isEmpty()) LineResult.EndOfStream else LineResult.Line(sb.toString())
            if (c == '\n'.code) return LineResult.Line(sb.toString())
            if (sb.length >= MAX_LINE_CHARS) return LineResult.TooLong
            sb.append(c.toChar())
        }
    }

    override fun send(message: GameMessage) {
        // Without a connection the message is dropped silently; the channel is unlimited, so
        // trySend fails only once it is closed.
        synchronized(this) { outbox }?.trySend(message.toJson())
    }

    override fun disconnect() {
        closeSocket()
        // The server and advertisement stay up; only the connection ends.
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    private fun closeSocket() {
        // Clearing socket first marks the old socket's coroutines stale before their streams fail;
        // close errors are ignored and the state is left to the caller.
        val old = socket
        socket = null
        synchronized(this) { outbox?.close(); outbox = null }
        try { old?.close() } catch (e: IOException) { }
    }

    /** Поиск соседей; [onFound] получает весь список на главном потоке. */
    fun discoverPeers(onFound: (List<LanPeer>) -> Unit) {
        // Replaces any earlier search; found is keyed by peer id, so a second result for the same
        // host:port overwrites the first.
        stopDiscovery()
        val found = LinkedHashMap<String, LanPeer>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, code: Int) = NetworkLog.log("LAN", "Поиск не запустился, код $code")
            override fun onStopDiscoveryFailed(serviceType: String, code: Int) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                synchronized(resolveQueue) { resolveQueue.addLast(info) }
                drainResolveQueue(found, onFound)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                // Removal is by display name, so every peer with that name is dropped, whatever
                // its address.
                synchronized(found) { found.entries.removeAll { it.value.name == displayNameOf(info.serviceName) } }
                // The updated list is handed to onFound on the main dispatcher.
                scope.launch(Dispatchers.Main, block = LanTransportDiscoverPeersListenerOnServiceLostClosure1x2(onFound, found))
            }
        }
        try {
            nsd!!.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            // discovery is set only after discoverServices returned without throwing.
            discovery = listener
        } catch (e: Exception) {
            NetworkLog.log("LAN", "Поиск в сети недоступен: ${e.message ?: e::class.simpleName}")
        }
    }

    /** NsdManager разрешает адреса по одному: очередь обходится последовательно. */
    private fun drainResolveQueue(found: LinkedHashMap<String, LanPeer>, onFound: (List<LanPeer>) -> Unit) {
        // With no NsdManager nothing is resolved and the queue just waits.
        val nsd = nsd ?: return
        val info = synchronized(resolveQueue) {
            // Takes the head only when no resolve is in flight and marks one started. finish
            // clears the flag and recurses, so each completion pulls the next entry.
            if (resolving) return
            resolveQueue.removeFirstOrNull()?.also { resolving = true }
        } ?: return
        val finish = {
            synchronized(resolveQueue) { resolving = false }
            drainResolveQueue(found, onFound)
        }
        try {
            // From API 34 a callback object on a new single-thread executor does the resolve and
            // receives finish; older versions use resolveService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val executor = Executors.newSingleThreadExecutor()
                nsd.registerServiceInfoCallback(
                    info, executor,
                    LanTransportResolveModernCallbackClosure(executor, finish, AtomicReference(false), this, found, nsd, onFound, info),
                )
                return
            }
            @Suppress("DEPRECATION")
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                    // Failure still runs finish, through a coroutine, so the queue keeps moving.
                    scope.launch(block = LanTransportDrainResolveQueueOnResolveFailedClosure2x2(finish))
                }
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val host = hostAddressOf(resolved)
                    // Entries without an address, or pointing at this device's own server, are not
                    // listed.
                    if (host != null && !isSelfEndpoint(host, resolved.port)) {
                        val peer = LanPeer(displayNameOf(resolved.serviceName), host, resolved.port)
                        synchronized(found) { found[peer.id] = peer }
                        scope.launch(Dispatchers.Main, block = LanTransportDrainResolveQueueOnServiceResolvedClosure2x1(onFound, found))
                    }
                    finish()
                }
            })
        } catch (e: Exception) {
            NetworkLog.log("LAN", "Не удалось получить адрес соседа: ${e.message}")
            // A throwing call also runs finish so later entries are not stuck.
            finish()
        }
    }

    fun stopDiscovery() {
        // No-op when no search runs; the queue and in-flight flag are reset so a new search starts
        // fresh.
        val listener = discovery ?: return
        discovery = null
        synchronized(resolveQueue) { resolveQueue.clear(); resolving = false }
        try { nsd?.stopServiceDiscovery(listener) } catch (e: Exception) { }
    }

    /** Полная остановка: поиск, объявление, связь и сервер. */
    fun shutdown() {
        // Order: stop search, withdraw advertisement, drop connection, then close the server,
        // which also ends acceptLoop.
        stopDiscovery()
        registration?.let { try { nsd?.unregisterService(it) } catch (e: Exception) { } }
        registration = null
        disconnect()
        try { serverSocket?.close() } catch (e: IOException) { }
        serverSocket = null
    }

    internal fun hostAddressOf(info: NsdServiceInfo): String? {
        @Suppress("DEPRECATION")
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.hostAddresses
            else listOfNotNull(info.host)
        // Prefers an IPv4 address, else the first of any kind; null when none is known.
        return (addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull())?.hostAddress
    }

    /** Свой же сервер, найденный поиском. */
    internal fun isSelfEndpoint(host: String, port: Int): Boolean {
        // No match unless the port is our server's port (false when there is no server). The host
        // must then be loopback or bound to a local interface; lookup errors count as not self.
        if (port != serverSocket?.localPort) return false
        return try {
            val address = InetAddress.getByName(host)
            address.isLoopbackAddress || NetworkInterface.getByInetAddress(address) != null
        } catch (e: Exception) { false }
    }

    /** Имя игрока без суффикса « (2)», которым NSD разводит одинаковые имена. */
    internal fun displayNameOf(serviceName: String): String = serviceName.replace(Regex(" \\(\\d+\\)$"), "")

    internal companion object {
        // Same type for registration and discovery, so instances see each other.
        const val SERVICE_TYPE = "_chessapp._tcp."
        // Upper bound on one received line, enforced by readBoundedLine.
        const val MAX_LINE_CHARS = 2_000_000
    }
}
