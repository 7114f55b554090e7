/*
 * Plays the initiating side of a mesh session against a host on loopback, from a separate device
 * context with its own keys and KnownPeers. It sends its signed profile carrying an ephemeral
 * public key. When the answering profile arrives, it verifies that profile, derives a session key
 * from the two ephemeral keys and replies with a signed Hello. SignedMsg frames whose tag verifies
 * are collected. The call blocks until the exchange ends or, for a forged profile, until a fixed
 * grace period has passed.
 */
package com.example.chessapp.mesh

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.waitUntil
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.SessionAuth
import com.example.chessapp.security.TrustResult
import com.example.chessapp.sync.SyncFrame
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

/**
 * A scripted mesh initiator on its own device [ctx], connecting to 127.0.0.1:[port]: its signed mesh
 * profile (a [forged] one is signed over other bytes), then a signed Hello once it can derive the key.
 * Answers the answering side's trust in its profile and the frames it signed.
 */
internal fun initiateMeshSession(ctx: Context, scope: CoroutineScope, port: Int, forged: Boolean = false): Pair<TrustResult?, List<SyncFrame>> {
    val peers = KnownPeers(ctx)
    val link = LanTransport(ctx, scope)
    // The key pair is generated per session. Its public half is sent in the profile and its
    // private half feeds the key agreement with the peer's ephemeral key.
    val ephemeral = DeviceKeys.generateEphemeral()!!
    val eph = DeviceKeys.encodePublic(ephemeral)
    var trust: TrustResult? = null
    var auth: SessionAuth? = null
    val frames = CopyOnWriteArrayList<SyncFrame>()
    link.addMessageListener { msg ->
        if (msg is GameMessage.ProfileMsg) {
            // Rebuilds the byte payload that the answering side signed, from the fields it sent.
            val payload = peers.profilePayload(msg.userId, msg.name, msg.elo, msg.avatarBase64, msg.backgroundBase64, msg.ephemeralKey)
            trust = peers.verifyAndRemember(msg.userId, msg.publicKey, payload, msg.signature)
            // Both ends combine their own ephemeral private key with the other's public key, so
            // they derive the same secret.
            val session = SessionAuth(DeviceKeys.sharedSecretWith(ephemeral, msg.ephemeralKey)!!)
            auth = session
            val hello = GameMessage.SyncMsg(SyncFrame.Hello(DeviceIdentity.deviceId(ctx), "ira", emptySet()).toJson()).toJson()
            val seq = session.nextSeq()
            // The tag covers the sequence number and the inner JSON joined by '|', the same string
            // the receiving side verifies.
            link.send(GameMessage.SignedMsg(hello, session.tag("$seq|$hello")!!, seq))
        } else if (msg is GameMessage.SignedMsg && auth!!.verify("${msg.seq}|${msg.inner}", msg.tag)) {
            frames += SyncFrame.fromJson((GameMessage.fromJson(msg.inner) as GameMessage.SyncMsg).frameJson)
        }
    }
    link.startDiscoveryAndConnect("127.0.0.1:$port")
    waitUntil("initiator connected") { link.connectionState.value == ConnectionState.CONNECTED }
    val payload = peers.profilePayload("ira", "Ира", 1300, null, null, eph)
    // A forged profile signs the payload with a trailing space, so its signature does not match
    // the bytes the receiver rebuilds.
    val signature = DeviceKeys.sign(ctx, if (forged) "$payload " else payload)!!
    link.send(GameMessage.ProfileMsg("ira", "Ира", null, null, 1300, DeviceKeys.publicKey(ctx)!!, signature, eph, mesh = true))
    if (forged) {
        waitUntil("answering profile") { trust != null }
        // No frame is expected for a forged profile, so the function waits a fixed two seconds for
        // any that might still come.
        Thread.sleep(2_000)
    } else {
        waitUntil("answering announcement") { announcements(frames).isNotEmpty() }
        // The honest exchange ends when the answering side closes the link after its announcement.
        waitUntil("answering side closes the link") { link.connectionState.value != ConnectionState.CONNECTED }
    }
    link.shutdown()
    return trust to frames
}

/**
 * Keeps only Delta frames, flattens their changes, and parses those of the announcement type.
 * Changes that fail to parse are dropped by mapNotNull.
 */
internal fun announcements(frames: List<SyncFrame>) = frames.filterIsInstance<SyncFrame.Delta>().flatMap { it.changes }
    .filter { it.type == PlayerAnnouncement.changeType() }.mapNotNull { PlayerAnnouncement.fromChange(it) }
