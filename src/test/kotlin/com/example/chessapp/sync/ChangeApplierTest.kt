package com.example.chessapp.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.mesh.PlayerAnnouncement
import com.example.chessapp.security.DeviceContext
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.TrustResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeApplierTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** A change of [userId]'s, signed by the phone [by] when one is given. */
    private fun change(userId: String, type: ChangeType, payload: String, by: Context? = null) =
        Change.create("dev-$userId", userId, type, payload, 1).let { c ->
            if (by == null) c else c.copy(authorKey = DeviceKeys.publicKey(by)!!, signature = DeviceKeys.sign(by, c.integrity)!!)
        }

    @Test fun announcementGoesToMeshRegistryAndFriendRecordToFriendsStore() {
        ProfileStore.init(ctx)
        FriendsStore.init(ctx)
        MeshRegistry.clear()
        val applier = ChangeApplier(ctx)
        // Bob's key is pinned from an earlier signed profile; his phone is seen over Bluetooth.
        val bobPhone = DeviceContext(ctx, "bob")
        val fp = DeviceKeys.publicKeyFingerprint(bobPhone)
        assertEquals(TrustResult.FIRST_SEEN, KnownPeers(ctx).verifyAndRemember(
            "bob", DeviceKeys.publicKey(bobPhone), "p", DeviceKeys.sign(bobPhone, "p")))
        MeshRegistry.report(MeshPeer(address = "AA:BB", name = "Bob", source = MeshSource.BLUETOOTH, fingerprint = fp))

        val now = System.currentTimeMillis()
        val ann = PlayerAnnouncement("bob", "Bob", 1500, true, null, true, now, keyFingerprint = fp)
        applier.apply(change("bob", PlayerAnnouncement.changeType(), ann.toPayload(), by = bobPhone))
        assertEquals(ann, MeshRegistry.announcements.value["bob"])
        assertEquals("bob", MeshRegistry.peers.value.single().userId)
        // A newer announcement under Bob's name with another key's fingerprint is refused, so are one
        // without a fingerprint and one with Bob's that Eve signed, and one that names this device's own user.
        val eve = ann.copy(name = "Eve", announcedAt = now + 1)
        applier.apply(change("bob", ChangeType.PROFILE_CHANGED, eve.copy(keyFingerprint = "0123456789abcdef").toPayload()))
        applier.apply(change("bob", ChangeType.PROFILE_CHANGED, eve.copy(keyFingerprint = null).toPayload()))
        applier.apply(change("bob", ChangeType.PROFILE_CHANGED, eve.toPayload(), by = DeviceContext(ctx, "eve")))
        val me = ProfileStore.userId()
        applier.apply(change(me, ChangeType.PROFILE_CHANGED, ann.copy(userId = me).toPayload()))
        assertEquals(listOf(ann), MeshRegistry.announcements.value.values.toList())

        // Friend records: the same user is updated in place, a record naming another author is refused.
        applier.apply(change("bob", ChangeType.FRIEND_ADDED, JSONObject().put("name", "Bob").put("elo", 1500).put("at", 1000).toString()))
        applier.apply(change("bob", ChangeType.FRIEND_ADDED, JSONObject().put("elo", 1530).put("at", 2000).toString()))
        applier.apply(change("eve", ChangeType.FRIEND_ADDED, JSONObject().put("userId", "bob").put("elo", 0).toString()))
        val f = FriendsStore.list().single()
        assertEquals(listOf("bob", "Bob", 1530, 2000L), listOf(f.userId, f.name, f.elo, f.lastPlayedMs))
    }
}
