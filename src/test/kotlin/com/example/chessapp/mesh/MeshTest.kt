/*
 * Runs the mesh layer in Robolectric against real loopback sockets. One test starts and stops
 * MeshService and watches MeshRegistry and the LAN presence server. The others run a sync session
 * each way between the app and a second device context: signed profiles, a derived session key,
 * signed SyncFrames, and the announcement that ends up in MeshRegistry. Every test begins with a
 * cleared registry and ends by waiting for TransportLease to be released.
 */
package com.example.chessapp.mesh

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportLease
import com.example.chessapp.network.Transports
import com.example.chessapp.network.waitUntil
import com.example.chessapp.security.DeviceContext
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.SessionAuth
import com.example.chessapp.security.TrustResult
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.SyncFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MeshTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Socket I/O runs on Dispatchers.IO under a SupervisorJob, so one failing coroutine does not
     * cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before fun setUp() {
        ProfileStore.init(app)
        // MeshRegistry is a shared object, so it is cleared so that no peers or announcements
        // carry over between tests.
        MeshRegistry.clear()
    }

    @After fun tearDown() {
        Transports.lan(app).shutdown()
        scope.cancel()
        // The next test must not start while a transport is still leased.
        waitUntil("lease released") { !TransportLease.isBusy }
    }

    @Test fun serviceRunsOnlyWithAReadyChannelAndClearsTheRegistryWhenStopped() {
        MeshService.start(app)
        // No network reports a usable transport yet, so start() launches nothing.
        assertNull("no channel ready, no service", shadowOf(app).nextStartedService)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Marking the active network as Wi-Fi is what makes the second start() go ahead.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        MeshService.start(app)
        val intent = shadowOf(app).nextStartedService
        assertNotNull(intent)

        // Starting the service raises LAN presence and marks the registry as running.
        val service = Robolectric.buildService(MeshService::class.java, intent).create().startCommand(0, 1)
        assertTrue(MeshRegistry.running.value)
        assertNotNull("LAN presence is up", Transports.lan(app).serverSocket)
        // Registers a peer so that the clearing on stop can be observed.
        MeshRegistry.report(MeshPeer(address = "127.0.0.1:1", name = "x", source = MeshSource.LAN))

        service.destroy()
        assertFalse(MeshRegistry.running.value)
        assertTrue(MeshRegistry.peers.value.isEmpty())
        // Destroying the service stops the registry, empties the peers and closes the LAN server
        // socket.
        assertNull(Transports.lan(app).serverSocket)
    }

    @Test fun syncSessionWithALoopbackPeerBringsItsAnnouncement() {
        // The peer: another "device" hosting on 127.0.0.1, answering with its signed profile and a delta.
        val peerCtx: Context = DeviceContext(app, "peer")
        val peer = LanTransport(peerCtx, scope)
        peer.startHosting()
        // The OS picks a free port, which is later reported as the peer's address.
        val port = peer.serverSocket!!.localPort
        val peerPub = DeviceKeys.publicKey(peerCtx)!!
        // The peer's ephemeral key is shared by the profile reply and the session key derived from
        // it.
        val ephemeral = DeviceKeys.generateEphemeral()!!
        var auth: SessionAuth? = null
        val announcement = PlayerAnnouncement(
            userId = "peer-user", name = "Пётр", elo = 1500, hostingGame = true, address = "127.0.0.1:$port",
            viaBluetooth = false, announcedAt = System.currentTimeMillis(), keyFingerprint = BleTransport.fingerprintOf(peerPub),
        )
        peer.addMessageListener { msg ->
            when (msg) {
                is GameMessage.ProfileMsg -> {
                    // The session key is derived as soon as the manager's profile arrives, before
                    // the peer replies.
                    auth = SessionAuth(DeviceKeys.sharedSecretWith(ephemeral, msg.ephemeralKey)!!)
                    val eph = DeviceKeys.encodePublic(ephemeral)
                    val payload = KnownPeers(peerCtx).profilePayload("peer-user", "Пётр", 1500, null, null, eph)
                    peer.send(GameMessage.ProfileMsg("peer-user", "Пётр", null, null, 1500, peerPub, DeviceKeys.sign(peerCtx, payload)!!, eph))
                }
                is GameMessage.SignedMsg -> {
                    val session = auth!!
                    val frame = SyncFrame.fromJson((GameMessage.fromJson(msg.inner) as GameMessage.SyncMsg).frameJson)
                    // Only a Hello whose tag verifies is answered, with the delta.
                    if (session.verify("${msg.seq}|${msg.inner}", msg.tag) && frame is SyncFrame.Hello) {
                        val change = Change.create(DeviceIdentity.deviceId(peerCtx), "peer-user", PlayerAnnouncement.changeType(), announcement.toPayload(), 1)
                            .let { it.copy(authorKey = peerPub, signature = DeviceKeys.sign(peerCtx, it.integrity)!!) }
                        val inner = GameMessage.SyncMsg(SyncFrame.Delta(listOf(change), 0).toJson()).toJson()
                        val seq = session.nextSeq()
                        peer.send(GameMessage.SignedMsg(inner, session.tag("$seq|$inner")!!, seq))
                    }
                }
                else -> Unit
            }
        }

        // The manager finds the peer only through this registry entry.
        MeshRegistry.report(MeshPeer(address = "127.0.0.1:$port", name = "Пётр", source = MeshSource.LAN))
        val manager = MeshSyncManager(app, scope)
        manager.start()
        try {
            // The timeout is raised to 30 seconds because the session runs over real sockets.
            // stop() and shutdown() in the finally block run even on timeout.
            waitUntil("peer's announcement", 30_000) { MeshRegistry.announcements.value.containsKey("peer-user") }
        } finally {
            manager.stop()
            peer.shutdown()
        }
        assertEquals(announcement, MeshRegistry.announcements.value["peer-user"])
        // Besides storing the announcement, the session binds the authenticated user to the
        // address it reached.
        assertEquals("the authenticated peer is bound to its address", "127.0.0.1:$port", MeshRegistry.endpointFor("peer-user")?.address)
    }

    @Test fun answeringSideRepliesWithItsSignedProfileAndAnnouncementButNotToAForgedProfile() {
        // The answering device is the app: its LAN presence server and its MeshSyncManager.
        val lan = Transports.lan(app)
        lan.startPresence()
        val manager = MeshSyncManager(app, scope)
        manager.start()
        val initiatorCtx: Context = DeviceContext(app, "initiator")
        // Each call opens a fresh initiator session against the app's presence port.
        fun initiate(forged: Boolean) = initiateMeshSession(initiatorCtx, scope, lan.serverSocket!!.localPort, forged)
        // The initiator as NSD reports it: its own server's port, not the one its link comes from.
        MeshRegistry.report(MeshPeer(address = "127.0.0.1:1", name = "Ира", source = MeshSource.LAN))

        try {
            val (trust, frames) = initiate(forged = false)
            // FIRST_SEEN: the initiator has never seen the app's key before.
            assertEquals(TrustResult.FIRST_SEEN, trust)
            val announced = announcements(frames).single()
            assertEquals(ProfileStore.userId() to ProfileStore.get().name, announced.userId to announced.name)
            // Signed with this device's key, which the initiator has just pinned.
            val signed = frames.filterIsInstance<SyncFrame.Delta>().flatMap { it.changes }.single { it.type == PlayerAnnouncement.changeType() }
            assertTrue(signed.signatureValid() && signed.authorKey == DeviceKeys.publicKey(app))
            // The endpoint is the NSD-reported address with port 1, not the loopback port the
            // initiator's connection came from.
            assertEquals("127.0.0.1:1", MeshRegistry.endpointFor("ira")?.address)

            // The second session starts only once the first answer has released the transport
            // lease.
            waitUntil("answer finished") { !TransportLease.isBusy }
            val (forgedTrust, forgedFrames) = initiate(forged = true)
            // The app's profile is genuine and was pinned in the first run, so trust is TRUSTED.
            // The assertion below checks that the initiator's forged profile got no frames.
            assertEquals(TrustResult.TRUSTED, forgedTrust)
            assertTrue("no frame answered to a forged profile", forgedFrames.isEmpty())
        } finally {
            manager.stop()
        }
    }
}
