/*
 * Tests BleTransport by linking a client and a host GATT inside one JVM. Custom Robolectric
 * shadows send client characteristic writes into the host's write-request callback, and host
 * notifications into the client's onCharacteristicChanged. Radio holds the endpoints these shadows
 * need and can drop one chunk on the way to the host. The test sends long messages both ways,
 * checks they arrive whole, and checks that the dropped chunk was sent again.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer

/** The air between one client GATT and one GATT server in the same JVM. */
object Radio {
    /**
     * These are set by the test after connecting, before any traffic crosses Radio.
     */
    lateinit var server: BluetoothGattServer
    lateinit var clientGatt: BluetoothGatt
    lateinit var clientDevice: BluetoothDevice
    /** Chunk number of the client's first message dropped once on its way to the host. */
    var dropIndex = -1
    /**
     * Records the chunk index of every data chunk that reaches toHost, including the dropped one.
     */
    val indicesToHost = CopyOnWriteArrayList<Int>()

    private fun characteristic(uuid: java.util.UUID) = server.getService(BleTransport.SERVICE_UUID).getCharacteristic(uuid)

    /**
     * Only writes whose first byte is 1 are read as indexed chunks. Other writes pass through
     * unrecorded.
     */
    fun toHost(value: ByteArray) {
        if (value[0] == 1.toByte()) {
            // The index is a big-endian 16-bit value in bytes 3 and 4. For example, 0x00 then 0x02
            // gives 2.
            val index = ((value[3].toInt() and 0xFF) shl 8) or (value[4].toInt() and 0xFF)
            indicesToHost += index
            // Resetting to -1 means only the first copy of that chunk is lost, so the resend gets
            // through.
            if (index == dropIndex) { dropIndex = -1; return }
        }
        // Hands the bytes to the server as a write request on the write characteristic.
        shadowOf(server).notifyOnCharacteristicWriteRequest(clientDevice, 0, characteristic(BleTransport.CHAR_WRITE_UUID), false, false, 0, value)
    }

    fun toClient(value: ByteArray) =
        shadowOf(clientGatt).gattCallback.onCharacteristicChanged(clientGatt, characteristic(BleTransport.CHAR_NOTIFY_UUID), value)
}

@Implements(BluetoothGatt::class)
class RadioGatt : ShadowBluetoothGatt() {
    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        Radio.toHost(value)
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        // Forwards the client's descriptor write to the server callback so that the host sees the
        // subscription, then keeps the default shadow behaviour.
        shadowOf(Radio.server).gattServerCallback
            .onDescriptorWriteRequest(Radio.clientDevice, 1, descriptor, false, false, 0, descriptor.value)
        return super.writeDescriptor(descriptor)
    }
}

@Implements(BluetoothGattServer::class)
class RadioServer : ShadowBluetoothGattServer() {
    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean, value: ByteArray): Int {
        Radio.toClient(value)
        // Reports the notification as sent to the server callback after handing it to the client.
        gattServerCallback.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
        return BluetoothStatusCodes.SUCCESS
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RadioGatt::class, RadioServer::class])
class BleTransportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Host and client share one context, as two transports in one process.
     */
    private val host = BleTransport(context, scope)
    private val client = BleTransport(context, scope)

    @After fun tearDown() {
        client.shutdown()
        host.shutdown()
        scope.cancel()
    }

    @Test fun longMessagesAreChunkedReassembledAndALostChunkIsResent() {
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        host.startHosting()
        Radio.server = host.server!!
        Radio.clientDevice = adapter.getRemoteDevice("02:00:00:00:00:01")
        // Tells the host that the client device has connected.
        shadowOf(Radio.server).notifyConnection(Radio.clientDevice)

        client.startDiscoveryAndConnect("02:00:00:00:00:02")
        Radio.clientGatt = client.gatt!!
        // The client's service discovery finds the host's service.
        shadowOf(Radio.clientGatt).addDiscoverableService(Radio.server.getService(BleTransport.SERVICE_UUID))
        // Connect -> MTU -> services -> CCCD subscription, through BleClientCallback and the server callback.
        shadowOf(Radio.clientGatt).notifyConnection("02:00:00:00:00:02")
        assertEquals(ConnectionState.CONNECTED, client.connectionState.value)
        assertEquals(ConnectionState.CONNECTED, host.connectionState.value)
        // The chunk size is expected to come from the MTU step, giving 509.
        assertEquals(509, client.chunkSize)

        val atHost = CopyOnWriteArrayList<GameMessage>()
        val atClient = CopyOnWriteArrayList<GameMessage>()
        host.addMessageListener { atHost += it }
        client.addMessageListener { atClient += it }
        val chat = GameMessage.ChatMsg("ход конём ".repeat(300), null)   // ~5.7 KB: a dozen chunks of 509
        val batch = GameMessage.MovesBatchMsg("g1", 1, List(30) { "g1f3" })  // host side: 20-byte chunks
        // Drops chunk 2 of the client's chat on its first trip.
        Radio.dropIndex = 2
        client.send(chat)
        host.send(batch)
        waitUntil("both messages reassembled") { atHost.isNotEmpty() && atClient.isNotEmpty() }

        assertEquals(listOf<GameMessage>(chat), atHost)
        assertEquals(listOf<GameMessage>(batch), atClient)
        // Chunk 2 is counted twice, once dropped and once resent, while chunk 3 appears only once,
        // so only the lost chunk was resent.
        assertEquals(2, Radio.indicesToHost.count { it == 2 })
        assertEquals(1, Radio.indicesToHost.count { it == 3 })
    }
}
