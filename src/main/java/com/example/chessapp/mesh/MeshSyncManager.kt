package com.example.chessapp.mesh

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.TransportLease
import com.example.chessapp.network.TransportOwner
import com.example.chessapp.network.Transports
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.SessionAuth
import com.example.chessapp.security.TrustResult
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeApplier
import com.example.chessapp.sync.LamportClock
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.net.Socket
import kotlin.random.Random

/**
 * Фоновая синхронизация журнала событий с соседями по радиосети: по очереди
 * подключается к найденным устройствам, устанавливает доверие через подписанный
 * обмен профилями и только после этого обменивается кадрами SyncEngine.
 * Соседу, который подключился сам, отвечает тем же сеансом.
 */
class MeshSyncManager(private val context: Context, private val scope: CoroutineScope) {

    private val db = AppDatabase.get(context)

    private val settings = SyncSettings(context)

    private val applier = ChangeApplier(context)

    private val lamportClock = LamportClock(context)

    private val lastSyncedAt = HashMap<String, Long>()

    private var job: Job? = null

    /** Ответный сеанс, пока он идёт: сосед сам открыл связь с этим устройством. */
    @Volatile private var answering: Session? = null

    private var removeAnswerListeners: List<() -> Unit> = emptyList()

    fun start() {
        // A second start while a job exists is ignored. stop clears the job, which allows a
        // restart.
        if (job != null) return
        // Свои изменения журнала подписываются ключом устройства: по подписи сосед сверяет
        // оповещение с закреплённым ключом.
        Change.signer = { data -> DeviceKeys.publicKey(context)?.let { pub -> DeviceKeys.sign(context, data)?.let { pub to it } } }
        // Слушатели ответной стороны стоят до первого сообщения соседа: диспетчер прошлых не повторяет.
        removeAnswerListeners = MeshSource.entries.map { source ->
            val transport = transportFor(source)
            transport.addMessageListener { answer(transport, source, it) }
        }
        job = scope.launch {
            while (true) {
                // Если в эфире есть ещё не опрошенные устройства, ждём короче.
                val fresh = MeshRegistry.peers.value.any { it.address !in lastSyncedAt }
                // Случайная добавка разводит два устройства, начавших сеансы друг к другу разом.
                delay((if (fresh) FIRST_CONTACT_DELAY_MS else SESSION_INTERVAL_MS) + Random.nextLong(ROUND_SPREAD_MS))
                // Пока идёт партия, обмен не начинаем.
                if (ActiveSession.isGameActive) continue
                pickNextPeer()?.let {
                    // If the lease is held by someone else, this round is skipped without touching
                    // lastSyncedAt, so the same peer stays first in line.
                    if (TransportLease.acquire(TransportOwner.MESH)) {
                        try {
                            runSession(it)
                        } finally {
                            TransportLease.release(TransportOwner.MESH)
                        }
                    }
                }
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        removeAnswerListeners.forEach { it() }
        removeAnswerListeners = emptyList()
    }

    private fun transportFor(source: MeshSource): ConnectionTransport = when (source) {
        MeshSource.BLUETOOTH -> Transports.ble(context)
        MeshSource.LAN -> Transports.lan(context)
    }

    /** Анонс этого устройства для журнала синхронизации. */
    private fun buildSelfAnnouncement(source: MeshSource): PlayerAnnouncement {
        val profile = ProfileStore.get()
        val lan = Transports.lan(context)
        val location =
            if (settings.shareLocation) LocationProvider.lastKnown(context) else null
        return PlayerAnnouncement(
            userId = profile.userId,
            name = profile.name,
            elo = profile.elo,
            hostingGame = HostingState.isWaitingForOpponent,
            address = if (HostingState.isWaitingForOpponent && source == MeshSource.LAN)
                lan.hostAddressForManualEntry else null,
            viaBluetooth = source == MeshSource.BLUETOOTH,
            announcedAt = System.currentTimeMillis(),
            latitude = location?.latitude,
            longitude = location?.longitude,
            keyFingerprint = DeviceKeys.publicKeyFingerprint(context),
        )
    }

    /**
     * Представляет этот телефон соседу: из локальных данных, подписанных ключом
     * устройства, и с эфемерным ключом для этого конкретного канала. Без
     * установления доверия синхронизацию не начинаем — ни новый факт, ни чанк
     * от неподтверждённого отправителя.
     */
    private fun sendProfile(
        transport: ConnectionTransport,
        ephemeral: java.security.KeyPair?,
        knownPeers: KnownPeers,
    ) {
        val profile = ProfileStore.get()
        // Without an ephemeral key pair, an empty string is both signed and sent, so the peer
        // cannot derive a session with this device.
        val ephemeralKey = ephemeral?.let { DeviceKeys.encodePublic(it) } ?: ""
        // The signed payload is built with the same profilePayload fields the receiver rebuilds
        // from the ProfileMsg. Changing the field set or order on one side only breaks
        // verification.
        val payload = knownPeers.profilePayload(
            profile.userId,
            profile.name,
            profile.elo,
            profile.avatarBase64,
            profile.backgroundBase64,
            ephemeralKey,
        )
        transport.send(
            GameMessage.ProfileMsg(
                userId = profile.userId,
                name = profile.name,
                avatarBase64 = profile.avatarBase64,
                backgroundBase64 = profile.backgroundBase64,
                elo = profile.elo,
                publicKey = DeviceKeys.publicKey(context) ?: "",
                signature = DeviceKeys.sign(context, payload) ?: "",
                ephemeralKey = ephemeralKey,
                mesh = true,
            ),
        )
    }

    private fun pickNextPeer(): MeshPeer? {
        val now = System.currentTimeMillis()
        return MeshRegistry.peers.value
            // Недавно опрошенных соседей пропускаем до конца COOLDOWN; из остальных
            // берём того, с кем синхронизировались давнее всего.
            .filter { now - (lastSyncedAt[it.address] ?: 0L) > PEER_COOLDOWN_MS }
            .minByOrNull { lastSyncedAt[it.address] ?: 0L }
    }

    /**
     * Один сеанс по [transport], свой ([runSession]) или ответный ([answer]): эфемерный ключ,
     * проверка подписанного профиля соседа, ключ сеанса и кадры SyncEngine под его меткой.
     * Подтверждённый сосед привязывается к своему адресу в реестре [peerAddress].
     */
    private inner class Session(
        val transport: ConnectionTransport,
        private val source: MeshSource,
        private val peerAddress: String?,
    ) {
        val ephemeral = DeviceKeys.generateEphemeral()
        @Volatile var sessionAuth: SessionAuth? = null
        val knownPeers = KnownPeers(context)

        val engine = SyncEngine(
            context = context,
            db = db,
            clock = lamportClock,
            selfDeviceId = DeviceIdentity.deviceId(context),
            selfUserId = ProfileStore.userId(),
            relayEnabled = { settings.relayEnabled },
            onApply = { applier.apply(it) },
            sendFrame = { frame ->
                // Сначала сосед подтверждает личность, и только потом уходит
                // первый же кадр синхронизации — так недоверенному устройству
                // не утечь ни одним фактом, ни его отсутствием.
                val auth = sessionAuth
                if (auth == null) {
                    NetworkLog.log("MESH", "Кадр не отправлен: доверие не установлено")
                } else {
                    val inner = GameMessage.SyncMsg(frame.toJson()).toJson()
                    // The sequence number is bound into the tag input as "seq|inner", so the
                    // receiver can reject replays through acceptSeq and a frame cannot be moved to
                    // another position.
                    val seq = auth.nextSeq()
                    val tag = auth.tag("$seq|$inner")
                    if (tag != null) {
                        transport.send(GameMessage.SignedMsg(inner, tag, seq))
                    }
                }
            },
        )

        fun onMessage(msg: GameMessage) {
            when (msg) {
                // Обмен профилями проходит до синхронизации: без подтверждённой
                // личности собеседника мы не станем принимать от него факты.
                is GameMessage.ProfileMsg -> {
                    val result = knownPeers.verifyAndRemember(
                        userId = msg.userId,
                        publicKey = msg.publicKey.takeIf { it.isNotBlank() },
                        signedPayload = knownPeers.profilePayload(
                            msg.userId,
                            msg.name,
                            msg.elo,
                            msg.avatarBase64,
                            msg.backgroundBase64,
                            msg.ephemeralKey,
                        ),
                        signature = msg.signature.takeIf { it.isNotBlank() },
                    )
                    // A session key is derived only when the profile signature is accepted and
                    // both sides sent an ephemeral key. A blank ephemeralKey leaves sessionAuth
                    // null, so no sync frame is sent or accepted on this channel.
                    if ((result == TrustResult.TRUSTED || result == TrustResult.FIRST_SEEN) &&
                        ephemeral != null && msg.ephemeralKey.isNotBlank()
                    ) {
                        DeviceKeys.sharedSecretWith(ephemeral, msg.ephemeralKey)
                            ?.let { sessionAuth = SessionAuth(it) }
                        peerAddress?.let { MeshRegistry.attachUserId(it, msg.userId) }
                    } else {
                        NetworkLog.log("MESH", "Собеседник не подтвердил личность: $result")
                    }
                }
                is GameMessage.SignedMsg -> {
                    val auth = sessionAuth
                    if (auth == null) {
                        NetworkLog.log("MESH", "Кадр до установления доверия отклонён")
                        return
                    }
                    // Verification runs before acceptSeq, so a forged frame never advances the
                    // accepted sequence. With the order reversed, a bad tag could burn a
                    // legitimate sequence number.
                    val ok = auth.verify(
                        "${msg.seq}|${msg.inner}",
                        msg.tag,
                    ) && auth.acceptSeq(msg.seq)
                    if (!ok) {
                        NetworkLog.log("MESH", "Кадр с неверной меткой или повтор отклонён")
                        return
                    }
                    // Malformed or non-sync inner messages are dropped without logging. A parse
                    // failure here does not close the session.
                    try {
                        (GameMessage.fromJson(msg.inner) as? GameMessage.SyncMsg)
                            ?.let { m -> SyncFrame.fromJson(m.frameJson)?.let { engine.onFrame(it) } }
                    } catch (_: Exception) { }
                }
                else -> Unit
            }
        }

        /** Своё объявление — локальный факт журнала, уходит соседу с обменом. */
        fun recordSelf() {
            val self = buildSelfAnnouncement(source)
            engine.recordLocal(
                PlayerAnnouncement.changeType(),
                self.toPayload(),
                lamportClock.next(),
                maxHops = if (self.latitude != null) 1 else Change.DEFAULT_MAX_HOPS,
            )
        }
    }

    private suspend fun runSession(peer: MeshPeer) {
        val transport = transportFor(peer.source)
        // The timestamp is stamped before connecting, so a peer that fails to connect or
        // hand-shake still sits out PEER_COOLDOWN_MS instead of being retried on every loop.
        lastSyncedAt[peer.address] = System.currentTimeMillis()
        val s = Session(transport, peer.source, peer.address)
        val removeListener = transport.addMessageListener(s::onMessage)
        try {
            transport.startDiscoveryAndConnect(peer.address)
            // Соединение ждём не дольше CONNECT_TIMEOUT_MS.
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                transport.connectionState.first { it == ConnectionState.CONNECTED }
                true
            } == true
            if (connected) {
                // Соединение состоялось — отмечаем присутствие соседа как локальный
                // факт, если он узнан (userId в анонсе).
                peer.userId?.let {
                    db.updatePresence(
                        userId = it,
                        seenAt = System.currentTimeMillis(),
                        source = "local",
                    )
                }
                s.recordSelf()
                // Профиль уходит подписанным представлением.
                sendProfile(transport, s.ephemeral, s.knownPeers)
                // Ждём установления доверия: без него обмен фактами не начинаем.
                withTimeoutOrNull(HANDSHAKE_TIMEOUT_MS) {
                    // The check polls every 250 ms, so the session can be noticed up to a quarter
                    // second after the listener sets it. After HANDSHAKE_TIMEOUT_MS (6 s) the loop
                    // gives up and the exchange is skipped.
                    while (s.sessionAuth == null) delay(250)
                }
                if (s.sessionAuth != null) {
                    s.engine.startSession()
                    // Обмен сам ограничен раундами бездействия; общий таймаут
                    // страхует только от зависшего транспорта.
                    withTimeoutOrNull(EXCHANGE_TIMEOUT_MS) {
                        var idleRounds = 0
                        // The exchange ends after IDLE_ROUNDS_TO_FINISH consecutive one-second
                        // checks with no pending work, so about 3 s of quiet. Any pending work
                        // resets the count. A dropped connection ends the loop at once, and
                        // EXCHANGE_TIMEOUT_MS caps the whole loop at 20 s.
                        while (idleRounds < IDLE_ROUNDS_TO_FINISH &&
                            transport.connectionState.value == ConnectionState.CONNECTED
                        ) {
                            delay(1_000)
                            if (s.engine.remainingCount() > 0) idleRounds = 0 else idleRounds++
                        }
                    }
                } else {
                    NetworkLog.log("MESH", "Рукопожатие не состоялось, обмен пропущен")
                }
            }
        } catch (e: Exception) {
            NetworkLog.log("MESH", "Обмен с ${peer.name} не состоялся: ${e.message ?: e::class.simpleName}")
        } finally {
            // The listener is removed on every exit path, including failures, so a later session
            // on the same transport does not receive frames through a stale session key.
            removeListener()
            endSession(transport)
        }
    }

    /** Соединение отпускаем только если аренда всё ещё наша. */
    private fun endSession(transport: ConnectionTransport) {
        if (TransportLease.stillOwns(TransportOwner.MESH)) {
            transport.disconnect()
            Transports.resumeDiscovery(context)
        }
    }

    /**
     * Ответная сторона: сосед сам открыл сеанс на нашем транспорте (сервер LAN из startPresence,
     * GATT-сервер). Отвечаем, только если транспорт свободен или хост партии ещё ждёт соперника:
     * связь гостя партии остаётся партии, а свой сеанс и ответный не идут разом — аренда одна.
     */
    private fun answer(transport: ConnectionTransport, source: MeshSource, msg: GameMessage) {
        answering?.let { current ->
            // Сосед шлёт профиль один раз; новый профиль — уже следующая связь (гость партии).
            if (current.transport === transport && msg !is GameMessage.ProfileMsg) current.onMessage(msg)
            return
        }
        if (msg !is GameMessage.ProfileMsg || !msg.mesh) return
        val leased = TransportLease.acquire(TransportOwner.MESH)
        if (!leased && !HostingState.isWaitingForOpponent) return
        val link = linkOf(transport)
        val s = Session(transport, source, lanPeerAddressOf(link))
        answering = s
        s.recordSelf()
        s.onMessage(msg)
        sendProfile(transport, s.ephemeral, s.knownPeers)
        scope.launch {
            try {
                val trusted = withTimeoutOrNull(HANDSHAKE_TIMEOUT_MS) {
                    awaitConnected(transport).also { if (it) waitForAuth { s.sessionAuth } }
                } == true
                if (trusted) {
                    s.engine.startSession()
                    withTimeoutOrNull(EXCHANGE_TIMEOUT_MS) { pollEngine(s.engine, transport) }
                } else {
                    NetworkLog.log("MESH", "Рукопожатие не состоялось, обмен пропущен")
                }
            } finally {
                answering = null
                if (leased) {
                    endSession(transport)
                    TransportLease.release(TransportOwner.MESH)
                } else if (HostingState.isWaitingForOpponent && linkOf(transport) == link) {
                    // Сервер партии снова ждёт гостя; связь, пришедшую после нашей, не трогаем.
                    transport.disconnect()
                }
            }
        }
    }

    /** Знак текущей связи транспорта: у новой связи он другой. */
    private fun linkOf(transport: ConnectionTransport): Any? = when (transport) {
        is LanTransport -> transport.socket
        is BleTransport -> transport.connectionGeneration
        else -> null
    }

    /** LAN-сосед из реестра с IP входящей связи: порт его сервера в самой связи не виден. */
    private fun lanPeerAddressOf(link: Any?): String? {
        val ip = (link as? Socket)?.inetAddress?.hostAddress ?: return null
        return MeshRegistry.peers.value
            .firstOrNull { it.source == MeshSource.LAN && it.address.substringBeforeLast(':') == ip }?.address
    }

    private companion object {
        /** Обычная пауза между сеансами. */
        private const val SESSION_INTERVAL_MS = 30_000L
        /** Пауза перед сеансом, если в эфире есть ещё не опрошенные устройства. */
        private const val FIRST_CONTACT_DELAY_MS = 2_000L
        /**
         * A peer is not picked again within 2 minutes of its last attempt.
         */
        private const val PEER_COOLDOWN_MS = 120_000L
        /** Сколько ждём рукопожатие перед обменом; вне таймаута — пропуск, а не зависание. */
        private const val HANDSHAKE_TIMEOUT_MS = 6_000L
        /** Сколько ждём установления соединения. */
        private const val CONNECT_TIMEOUT_MS = 10_000L
        /** Страховочный потолок самого обмена; нормальный конец — раунды бездействия. */
        private const val EXCHANGE_TIMEOUT_MS = 20_000L
        /** Сколько раундов без новых данных завершают обмен. */
        private const val IDLE_ROUNDS_TO_FINISH = 3
        /** Верхняя граница случайной добавки к паузе между раундами. */
        private const val ROUND_SPREAD_MS = 2_000L
    }
}
