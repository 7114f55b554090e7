/*
 * Tests LanTransport over real loopback sockets: messages exchanged between a host and a joiner,
 * framing errors sent from a raw socket, and ConnectionManager running on top of the LAN
 * transport. waitUntil is shared with the other network and mesh tests.
 */
package com.example.chessapp.network

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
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

/** Bounded polling that keeps Robolectric's paused main looper running. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // Uses wall-clock time, since socket threads run in real time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Runs the main-looper tasks the transport has posted so far. Without this, the paused
        // looper would never deliver state changes.
        shadowOf(Looper.getMainLooper()).idle()
        // check throws IllegalStateException with the awaited description once the deadline
        // passes.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class LanTransportTest {
    /**
     * Transports get an IO scope with a SupervisorJob and are shut down in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val host = LanTransport(ApplicationProvider.getApplicationContext(), scope)
    private val joiner = LanTransport(ApplicationProvider.getApplicationContext(), scope)

    @After fun tearDown() {
        host.shutdown()
        joiner.shutdown()
        scope.cancel()
    }

    private fun hostPort(): Int {
        host.startHosting()
        // Hosting without a peer leaves the state at CONNECTING until someone joins.
        assertEquals(ConnectionState.CONNECTING, host.connectionState.value)
        return host.serverSocket!!.localPort
    }

    @Test fun joinerAndHostExchangeMessagesUntilTheLinkDrops() {
        val atHost = CopyOnWriteArrayList<GameMessage>()
        val atJoiner = CopyOnWriteArrayList<GameMessage>()
        host.addMessageListener { atHost += it }
        joiner.addMessageListener { atJoiner += it }

        joiner.startDiscoveryAndConnect("127.0.0.1:${hostPort()}")
        waitUntil("both connected") {
            host.connectionState.value == ConnectionState.CONNECTED && joiner.connectionState.value == ConnectionState.CONNECTED
        }
        val move = GameMessage.MoveMsg("g1", 1, "e2e4")
        val chat = GameMessage.ChatMsg("привет\nвторая строка", null)
        joiner.send(move)
        joiner.send(GameMessage.DrawOfferMsg)
        host.send(chat)
        // Two messages go to the host and one to the joiner, and each side keeps them in send
        // order.
        waitUntil("messages both ways") { atHost.size == 2 && atJoiner.size == 1 }
        assertEquals(listOf(move, GameMessage.DrawOfferMsg), atHost)
        assertEquals(listOf<GameMessage>(chat), atJoiner)

        host.disconnect()
        // A disconnect by the host shows up on the joiner as DISCONNECTED.
        waitUntil("joiner sees the drop") { joiner.connectionState.value == ConnectionState.DISCONNECTED }

        // A typed address without a port is refused before any connection.
        joiner.startDiscoveryAndConnect("127.0.0.1")
        assertEquals(ConnectionState.FAILED, joiner.connectionState.value)
        // The refusal is recorded as the last reason in NetworkLog.
        assertEquals(DisconnectReason.BAD_ADDRESS, NetworkLog.lastReason.value)
    }

    @Test fun brokenLineIsSkippedAndTooLongLineDropsTheLink() {
        val atHost = CopyOnWriteArrayList<GameMessage>()
        host.addMessageListener { atHost += it }
        // A raw socket stands in for the peer so that malformed bytes can be written.
        Socket("127.0.0.1", hostPort()).use { peer ->
            waitUntil("host connected") { host.connectionState.value == ConnectionState.CONNECTED }
            val out = peer.getOutputStream()
            // A broken line followed by a valid one: the host skips the first and delivers the
            // second.
            out.write("{not json\n${GameMessage.ResignMsg.toJson()}\n".toByteArray())
            out.flush()
            waitUntil("valid message after the broken one") { atHost == listOf<GameMessage>(GameMessage.ResignMsg) }

            // MAX_LINE_CHARS + 1 bytes with no newline exceed the limit before a line can end.
            out.write(ByteArray(LanTransport.MAX_LINE_CHARS + 1) { 'x'.code.toByte() })
            out.flush()
            waitUntil("link dropped") { host.connectionState.value == ConnectionState.DISCONNECTED }
        }
        assertEquals(DisconnectReason.MESSAGE_TOO_LARGE, NetworkLog.lastReason.value)
    }

    @Test fun connectionManagerOverLanReachesConnected() {
        val atHost = CopyOnWriteArrayList<GameMessage>()
        host.addMessageListener { atHost += it }
        // The manager wraps only the joiner transport, so LAN has to become the active transport.
        val manager = ConnectionManager(scope, listOf(joiner))
        val atManager = CopyOnWriteArrayList<GameMessage>()
        manager.addMessageListener { atManager += it }

        manager.startDiscoveryAndConnect("127.0.0.1:${hostPort()}")
        waitUntil("both connected") {
            host.connectionState.value == ConnectionState.CONNECTED && manager.connectionState.value == ConnectionState.CONNECTED
        }
        assertEquals(TransportType.LAN, manager.activeTransport.value)
        manager.send(GameMessage.LeaveMsg)
        host.send(GameMessage.RematchOfferMsg)
        waitUntil("messages through the manager") { atHost.size == 1 && atManager.size == 1 }
        assertEquals(GameMessage.LeaveMsg, atHost.single())
        assertEquals(GameMessage.RematchOfferMsg, atManager.single())
        manager.disconnect()
        // The manager reports DISCONNECTED straight after disconnect(), with no wait needed.
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
    }
}
