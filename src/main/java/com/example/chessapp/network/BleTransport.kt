/*
 * Carries GameMessage JSON over a Bluetooth LE link in which this device is either the GATT host
 * (serverCallback) or a client (BleClientCallback from startDiscoveryAndConnect). Both roles end
 * in markReady. It starts one writer coroutine that empties controlOutbox before outbox and writes
 * packets through link, the role-specific writer. Packets arriving in either role go to
 * appendInbound, which reassembles DATA packets per message id under the inbound lock, answers an
 * END with an ANSWER and passes complete messages to the dispatcher. Every new host or client
 * attempt first runs closeLink, which bumps connectionGeneration and resets the per-link state.
 */
package com.example.chessapp.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.example.chessapp.security.DeviceKeys
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Связь по Bluetooth LE. Хост — GATT-сервер с рекламой (в ответе на скан — отпечаток ключа
 * устройства), клиент — [BleClientCallback]. Сообщение режется на пакеты по [chunkSize]:
 * DATA(id, номер, всего) …, затем END; получатель отвечает ANSWER со списком недостающих
 * номеров, отправитель их досылает, пока список не опустеет.
 */
@SuppressLint("MissingPermission")
class BleTransport(private val context: Context, internal val scope: CoroutineScope) : ConnectionTransport {

    override val type: TransportType = TransportType.BLUETOOTH
    /**
     * Written from Bluetooth callbacks, the writer loop and public calls; exposed read-only as
     * connectionState.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState
    private val dispatcher = MessageDispatcher()
    /**
     * User-facing text of the latest failure, set just before the state moves to FAILED, or to
     * DISCONNECTED in sendChunked.
     */
    @Volatile internal var lastError: String? = null

    /** Растёт с каждой новой связью; события прежних связей отбрасываются. */
    @Volatile internal var connectionGeneration = 0
    @Volatile internal var mtuSettled = false
    /**
     * Packet size in bytes, header included. It stays 20 until the peer negotiates a larger MTU,
     * and closeLink resets it to 20.
     */
    @Volatile internal var chunkSize = 20
    /**
     * Target of clientWrite; while it is null every client write returns false.
     */
    @Volatile internal var writeCharacteristic: BluetoothGattCharacteristic? = null

    /** Запись одного пакета в текущую связь: уведомление сервера или запись клиента. */
    @Volatile internal var link: (suspend (ByteArray) -> Boolean)? = null
    /**
     * ANSWER packets queued by appendInbound. The writer always takes these before the next text
     * message, so replies are not held up behind whole outgoing messages.
     */
    internal val controlOutbox = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Serialized messages from send, unbounded so send never blocks. They wait here until a writer
     * runs, and closeLink discards whatever is left.
     */
    private val outbox = Channel<String>(Channel.UNLIMITED)
    private var writerJob: Job? = null

    /**
     * Looked up again on each access; null when the system offers no Bluetooth service.
     */
    private val manager get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Non-null while this device acts as a client; the server callback then adopts no incoming
     * client.
     */
    internal var gatt: BluetoothGatt? = null
    /**
     * Opened once by startPresence and kept across links; only shutdown closes it.
     */
    internal var server: BluetoothGattServer? = null
    /**
     * The one client the host has adopted; packets from any other connected device are ignored.
     */
    @Volatile private var serverDevice: BluetoothDevice? = null
    /**
     * Non-null once advertising has started, which makes startPresence skip it. Cleared on start
     * failure and in shutdown.
     */
    private var advertising: AdvertiseCallback? = null
    private var scanning: ScanCallback? = null
    @Volatile private var sentWaiter: CompletableDeferred<Boolean>? = null
    /**
     * Message id whose ANSWER sendChunked is waiting for, paired with the deferred that receives
     * the missing indices.
     */
    @Volatile private var answerWaiter: Pair<Int, CompletableDeferred<Set<Int>>>? = null
    /**
     * Partial incoming messages by id, one slot per packet index. The map is also the lock that
     * guards completed.
     */
    private val inbound = HashMap<Int, Array<ByteArray?>>()
    /**
     * Ids of the last 32 fully received messages, so late DATA or END packets for them are not
     * reassembled again.
     */
    private val completed = ArrayDeque<Int>()
    /**
     * Masked to 16 bits when used as an id, so ids repeat after 65536 messages.
     */
    private var nextMessageId = 0

    override fun addMessageListener(listener: (GameMessage) -> Unit): () -> Unit = dispatcher.add(listener)

    override fun send(message: GameMessage) {
        // Only queues the text. Messages sent before markReady go out once a writer runs, unless
        // closeLink drains them first.
        outbox.trySend(message.toJson())
    }

    override fun startHosting() {
        // Drops any earlier link. The state stays CONNECTING until a client subscribes and
        // markReady sets CONNECTED.
        closeLink()
        _connectionState.value = ConnectionState.CONNECTING
        startPresence()
    }

    /** [targetId] — адрес устройства из [discoverNearby]. */
    override fun startDiscoveryAndConnect(targetId: String?) {
        // Bumps the generation first, so the callback created below carries the new value and
        // events from the old link can be told apart.
        closeLink()
        // A null targetId, a missing adapter or an address that getRemoteDevice rejects all end up
        // as a null device.
        val device = try { targetId?.let { manager?.adapter?.getRemoteDevice(it) } } catch (e: Exception) { null }
        if (device == null) {
            lastError = "Устройство не найдено"
            NetworkLog.reason("BLE", DisconnectReason.BAD_ADDRESS, targetId.orEmpty())
            _connectionState.value = ConnectionState.FAILED
            return
        }
        _connectionState.value = ConnectionState.CONNECTING
        try {
            // With autoConnect false this is a direct connection attempt.
            val g = device.connectGatt(context, false, BleClientCallback(connectionGeneration, this), BluetoothDevice.TRANSPORT_LE)
            gatt = g
            // Installed at once; its writes return false until writeCharacteristic is set.
            link = { data -> clientWrite(g, data) }
        } catch (e: Exception) {
            lastError = "Bluetooth недоступен: ${e.message}"
            NetworkLog.reason("BLE", DisconnectReason.CONNECT_TIMEOUT, e.message)
            _connectionState.value = ConnectionState.FAILED
        }
    }

    /** Канал готов к обмену: запускаем писателя. */
    internal fun markReady() {
        // Reassembly state from an earlier link is dropped, so ids restarting on the peer cannot
        // meet stale parts.
        synchronized(inbound) { inbound.clear(); completed.clear() }
        _connectionState.value = ConnectionState.CONNECTED
        // At most one writer runs per transport; any earlier loop is cancelled first.
        writerJob?.cancel()
        writerJob = scope.launch {
            while (isActive) {
                // A text message is taken only when no control packet is pending. When both queues
                // are empty the loop sleeps 20 ms.
                val control = controlOutbox.tryReceive().getOrNull()
                val json = if (control == null) outbox.tryReceive().getOrNull() else null
                when {
                    control != null -> writeRawChunk(control)
                    json != null -> sendChunkedText(json)
                    else -> delay(20)
                }
            }
        }
    }

    /**
     * A missing link or a throwing writer both count as a failed write.
     */
    internal suspend fun writeRaw(data: ByteArray): Boolean = try {
        link?.invoke(data) == true
    } catch (e: Exception) {
        false
    }

    /** Пока предыдущая запись не завершена, стек отвечает «занято» — повторяем. */
    @Suppress("DEPRECATION")
    private suspend fun clientWrite(g: BluetoothGatt, data: ByteArray): Boolean {
        val ch = writeCharacteristic ?: return false
        // Up to 50 attempts 10 ms apart, about half a second plus the calls themselves, before the
        // packet counts as lost.
        repeat(50) {
            // From API 33 the data goes into the call and a status code comes back. Older releases
            // need value and write type set on the shared characteristic before the boolean call.
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS
            } else {
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ch.value = data
                g.writeCharacteristic(ch)
            }
            if (ok) return true
            delay(10)
        }
        return false
    }

    @Suppress("DEPRECATION")
    private suspend fun serverNotify(data: ByteArray): Boolean {
        // Needs the open server, an adopted client and the notify characteristic; without any of
        // them the packet counts as not written.
        val s = server ?: return false
        val device = serverDevice ?: return false
        val ch = s.getService(SERVICE_UUID)?.getCharacteristic(CHAR_NOTIFY_UUID) ?: return false
        // Registered before notifying, so an onNotificationSent that comes right after the call
        // still finds it.
        val waiter = CompletableDeferred<Boolean>().also { sentWaiter = it }
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.notifyCharacteristicChanged(device, ch, false, data) == BluetoothStatusCodes.SUCCESS
        } else {
            ch.value = data
            s.notifyCharacteristicChanged(device, ch, false)
        }
        // True only if the stack accepted the notification and onNotificationSent reported success
        // within 2 seconds, so each call waits for its own notification.
        return started && withTimeoutOrNull(SENT_TIMEOUT_MS) { awaitSent(waiter) } == true
    }

    /** Отправка сообщения пакетами с досылкой потерянных. */
    internal suspend fun sendChunked(json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        val id = nextMessageId++ and 0xFFFF
        // Payload per DATA packet after the 7-byte header: 13 bytes at the default chunkSize of
        // 20.
        val size = chunkSize - DATA_HEADER
        // Ceiling division: 30 bytes at 13 per packet gives (30 + 12) / 13 = 3 packets of 13, 13
        // and 4 bytes.
        val total = (bytes.size + size - 1) / size
        // Index and total are 16-bit fields. A message needing more packets than that is logged
        // and dropped without sending anything.
        if (total > 0xFFFF) {
            NetworkLog.reason("BLE", DisconnectReason.MESSAGE_TOO_LARGE)
            return
        }
        // The first round sends every packet; later rounds send only the indices the peer reported
        // missing.
        var resend = (0 until total).toList()
        repeat(MAX_ROUNDS) {
            for (i in resend) {
                val end = minOf(bytes.size, (i + 1) * size)
                writeRawChunk(header(DATA, id, i, total) + bytes.copyOfRange(i * size, end))
            }
            val waiter = CompletableDeferred<Set<Int>>()
            // Set before END goes out, so a quick ANSWER already finds its waiter.
            answerWaiter = id to waiter
            writeRawChunk(header(END, id, total))
            val missing = withTimeoutOrNull(ANSWER_TIMEOUT_MS) { awaitAnswer(waiter, this@BleTransport) }
            if (missing != null && missing.isEmpty()) return
            // A timeout yields null, which becomes an empty resend list. The next round then
            // repeats only the END to ask again.
            resend = missing.orEmpty().sorted()
        }
        // Reached after 8 rounds, at least 24 seconds if every answer times out. Only the state
        // changes; the link itself is not closed here.
        lastError = "Соперник не подтверждает приём"
        NetworkLog.reason("BLE", DisconnectReason.SEND_FAILED)
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /** Входящий пакет от соперника (уведомление или запись в наш сервер). */
    internal fun appendInbound(value: ByteArray) {
        // Every kind starts with a kind byte and a 16-bit id, so anything shorter is ignored.
        if (value.size < 3) return
        val id = u16(value, 1)
        when (value[0]) {
            // DATA layout: kind, id, index at byte 3, total at byte 5, payload from byte 7.
            DATA -> if (value.size >= DATA_HEADER) synchronized(inbound) {
                if (id in completed) return
                // The slot array is sized from the total in the first packet seen for this id; an
                // index beyond it is dropped.
                val parts = inbound.getOrPut(id) { arrayOfNulls(u16(value, 5)) }
                val index = u16(value, 3)
                if (index < parts.size) parts[index] = value.copyOfRange(DATA_HEADER, value.size)
            }
            // END layout: kind, id, total at byte 3. If no DATA has arrived for the id, every
            // index below total counts as missing.
            END -> if (value.size >= 5) {
                val total = u16(value, 3)
                var text: String? = null
                val missing = synchronized(inbound) {
                    // A repeated END for a delivered message gets an empty ANSWER, which lets the
                    // sender finish if our earlier ANSWER was lost.
                    if (id in completed) return@synchronized emptyList()
                    val parts = inbound[id]
                    val missing = (0 until total).filter { parts?.getOrNull(it) == null }
                    if (missing.isEmpty() && parts != null) {
                        inbound.remove(id)
                        completed.addLast(id)
                        if (completed.size > 32) completed.removeFirst()
                        // Parts are joined in index order before UTF-8 decoding, so a character
                        // split across packets comes back whole.
                        text = parts.fold(ByteArray(0)) { acc, part -> acc + part!! }.toString(Charsets.UTF_8)
                    }
                    missing
                }
                // An ANSWER must fit in one packet: 3 header bytes plus 2 per index, so (20 - 3) /
                // 2 = 8 indices at the default size. Further gaps are reported after the next END.
                val room = (chunkSize - 3) / 2
                controlOutbox.trySend(missing.take(room).fold(header(ANSWER, id)) { acc, i -> acc + u16Bytes(i) })
                // Dispatched after the lock is released, so listeners do not run while holding
                // inbound.
                text?.let {
                    try {
                        dispatcher.dispatch(GameMessage.fromJson(it))
                    } catch (e: Exception) {
                        NetworkLog.log("BLE", "Некорректное сообщение пропущено")
                    }
                }
            }
            // ANSWER layout: kind, id, then 16-bit indices from byte 3, with a trailing odd byte
            // ignored. No indices means nothing is missing. Only the waiter for this same id is
            // completed.
            ANSWER -> answerWaiter?.takeIf { it.first == id }?.second
                ?.complete((3 until value.size - 1 step 2).map { u16(value, it) }.toSet())
        }
    }

    /** Сервер и реклама: соседи видят нас и могут подключиться. */
    fun startPresence() {
        val manager = manager ?: return
        try {
            // The server and its service are built once; later calls reuse them.
            if (server == null) {
                server = manager.openGattServer(context, serverCallback)?.also { s ->
                    val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    // Client-to-host characteristic, accepting writes with or without response;
                    // its writes feed appendInbound.
                    service.addCharacteristic(BluetoothGattCharacteristic(
                        CHAR_WRITE_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE,
                    ))
                    // Host-to-client characteristic. A client writing its descriptor is what
                    // onDescriptorWriteRequest treats as the link being ready.
                    val notify = BluetoothGattCharacteristic(
                        CHAR_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
                    )
                    notify.addDescriptor(BluetoothGattDescriptor(
                        CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    ))
                    service.addCharacteristic(notify)
                    s.addService(service)
                }
            }
            // While a callback is stored, advertising is not started again.
            if (advertising != null) return
            val advertiser = manager.adapter?.bluetoothLeAdvertiser ?: return
            val callback = object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    NetworkLog.log("BLE", "Реклама не запустилась, код $errorCode")
                    // Clearing the field lets a later startPresence try again.
                    advertising = null
                }
            }
            // The advertisement carries the service UUID that discoverNearby filters on. The scan
            // response carries the fingerprint as UTF-8, empty when there is none.
            advertiser.startAdvertising(
                AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).setConnectable(true).build(),
                AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(),
                AdvertiseData.Builder().addManufacturerData(
                    MANUFACTURER_ID, DeviceKeys.publicKeyFingerprint(context).orEmpty().toByteArray(Charsets.UTF_8),
                ).build(),
                callback,
            )
            advertising = callback
        } catch (e: Exception) {
            // Failures are only logged; connectionState is not touched here.
            NetworkLog.log("BLE", "Показ по Bluetooth недоступен: ${e.message ?: e::class.simpleName}")
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A client is adopted only when none is adopted yet and this device is not itself
                // a client. Another device may stay connected but is never served.
                if (serverDevice == null && gatt == null) {
                    connectionGeneration++
                    serverDevice = device
                }
            } else if (device == serverDevice) {
                // Only the adopted client's disconnect ends the link.
                serverDevice = null
                link = null
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // MTU minus 3 gives the packet size, so MTU 185 gives 182. The floor of 18 leaves at
            // least 11 payload bytes after the DATA header.
            if (device == serverDevice) chunkSize = (mtu - 3).coerceAtLeast(18)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            // The reply goes out first and for any sender, before the packet is handled.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            if (device == serverDevice && characteristic.uuid == CHAR_WRITE_UUID) appendInbound(value)
        }

        // Клиент подписался на уведомления — канал готов.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            // Any write to this descriptor by the adopted client switches link to notifications
            // and starts the writer; the written value is not inspected.
            if (device == serverDevice && descriptor.uuid == CCCD_UUID) {
                link = { data -> serverNotify(data) }
                markReady()
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Completing an absent or already completed waiter has no effect.
            sentWaiter?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    /** Поиск хостов с нашим сервисом; [onFound] получает весь список на главном потоке. */
    fun discoverNearby(onFound: (List<NearbyPlayer>) -> Unit) {
        // Stopping first keeps at most one scan running.
        stopDiscovery()
        // Keyed by address, so repeat results update an entry, while LinkedHashMap keeps
        // first-seen order.
        val found = LinkedHashMap<String, NearbyPlayer>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val address = result.device.address
                // Without permission the name may be unreadable; the entry then shows the address.
                val name = try { result.scanRecord?.deviceName ?: result.device.name } catch (e: SecurityException) { null }
                val fingerprint = result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID)?.toString(Charsets.UTF_8)
                // The map is only touched on the main thread, so concurrent scan results never
                // mutate it at once.
                scope.launch(Dispatchers.Main) {
                    found[address] = NearbyPlayer(name ?: address, address, fingerprint)
                    dispatchFound(onFound, found)
                }
            }

            override fun onScanFailed(errorCode: Int) = NetworkLog.log("BLE", "Поиск не запустился, код $errorCode")
        }
        try {
            // A missing manager or adapter throws here and ends in the catch below; scanning then
            // stays null.
            manager!!.adapter.bluetoothLeScanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
            scanning = callback
        } catch (e: Exception) {
            NetworkLog.log("BLE", "Поиск по Bluetooth недоступен: ${e.message ?: e::class.simpleName}")
        }
    }

    fun stopDiscovery() {
        // Clearing scanning first makes repeated calls no-ops.
        val callback = scanning ?: return
        scanning = null
        try { manager?.adapter?.bluetoothLeScanner?.stopScan(callback) } catch (e: Exception) { }
    }

    override fun disconnect() {
        // The GATT server and advertising stay up; only shutdown removes them.
        closeLink()
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    private fun closeLink() {
        // Callbacks from the link being closed now carry an older generation.
        connectionGeneration++
        writerJob?.cancel()
        writerJob = null
        link = null
        gatt?.let { try { it.disconnect(); it.close() } catch (e: Exception) { } }
        gatt = null
        serverDevice?.let { d -> try { server?.cancelConnection(d) } catch (e: Exception) { } }
        serverDevice = null
        // The next peer's MTU is unknown, so the size goes back to the default.
        chunkSize = 20
        // Discards everything queued for the old link: || empties outbox first, then
        // controlOutbox, until both are empty.
        while (outbox.tryReceive().isSuccess || controlOutbox.tryReceive().isSuccess) Unit
    }

    /** Полная остановка: поиск, реклама, связь и сервер. */
    fun shutdown() {
        // Scanning and advertising stop first, then the link; the server closes last.
        stopDiscovery()
        advertising?.let { try { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) } catch (e: Exception) { } }
        advertising = null
        disconnect()
        try { server?.close() } catch (e: Exception) { }
        server = null
    }

    companion object {
        /**
         * Service that hosts advertise and scans filter on; both characteristics below live inside
         * it.
         */
        val SERVICE_UUID: UUID = UUID.fromString("6d1f6a30-58c1-4c0e-9b4e-2a3c5e7f0a01")
        val CHAR_WRITE_UUID: UUID = UUID.fromString("6d1f6a31-58c1-4c0e-9b4e-2a3c5e7f0a01")
        val CHAR_NOTIFY_UUID: UUID = UUID.fromString("6d1f6a32-58c1-4c0e-9b4e-2a3c5e7f0a01")
        /**
         * Descriptor a client writes to subscribe to CHAR_NOTIFY_UUID.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Отпечаток ключа, как его показывают реклама и анонсы (= DeviceKeys.publicKeyFingerprint). */
        fun fingerprintOf(publicKey: String): String = DeviceKeys.fingerprintOf(publicKey)

        /**
         * Key for the fingerprint in the scan response, read back in discoverNearby.
         */
        private const val MANUFACTURER_ID = 0xFFFF
        private const val DATA: Byte = 1
        private const val END: Byte = 2
        private const val ANSWER: Byte = 3
        /**
         * Kind byte plus id, index and total at two bytes each: 1 + 3 × 2 = 7.
         */
        private const val DATA_HEADER = 7
        private const val MAX_ROUNDS = 8
        private const val ANSWER_TIMEOUT_MS = 3_000L
        private const val SENT_TIMEOUT_MS = 2_000L

        /**
         * Big-endian: bytes 0x01 0x02 read as 258. Masking with 0xFF stops bytes above 127 from
         * sign-extending.
         */
        private fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
        private fun u16Bytes(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
        /**
         * Kind byte, then each field as two bytes: header(END, 5, 3) gives 2, 0, 5, 0, 3.
         */
        private fun header(kind: Byte, vararg fields: Int) = fields.fold(byteArrayOf(kind)) { acc, f -> acc + u16Bytes(f) }
    }
}
