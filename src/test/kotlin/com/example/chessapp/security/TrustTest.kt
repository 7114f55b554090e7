/*
 * Exercises the device trust layer with three simulated phones in one JVM. Each DeviceContext has
 * its own stored keys. The first test pins a peer key from a signed profile and then checks key
 * mismatch, tampering and missing signatures. The second derives matching session keys from two
 * ephemeral key pairs and checks tags and sequence numbers. The third signs Changes through the
 * global Change.signer hook.
 */
package com.example.chessapp.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val alice = DeviceContext(app, "alice")
    private val bob = DeviceContext(app, "bob")
    private val mallory = DeviceContext(app, "mallory")

    /**
     * Change.signer is shared static state, so it is cleared after each test so that later tests
     * don't sign with a leftover device.
     */
    @After fun resetSigner() { Change.signer = null }

    @Test fun profileSignedOnOneSideIsVerifiedAndPinnedOnTheOther() {
        val bobPeers = KnownPeers(bob)
        val eph = DeviceKeys.encodePublic(DeviceKeys.generateEphemeral()!!)
        val payload = KnownPeers(alice).profilePayload("alice", "Алиса", 1300, "QUJD", null, eph)
        // Signs signed with device's key but presents sent. With both defaults, only the key
        // varies between calls; passing a different sent simulates a profile altered after
        // signing.
        fun present(device: Context, signed: String = payload, sent: String = payload) =
            bobPeers.verifyAndRemember("alice", DeviceKeys.publicKey(device), sent, DeviceKeys.sign(device, signed))

        assertEquals(TrustResult.FIRST_SEEN, present(alice))
        // The same key presented a second time matches the pin made by the first call.
        assertEquals(TrustResult.TRUSTED, present(alice))
        assertEquals(DeviceKeys.publicKey(alice), bobPeers.publicKeyOf("alice"))
        // Another device's key under the same userId is refused, and the pin stays.
        assertEquals(TrustResult.KEY_MISMATCH, present(mallory))
        // A fresh KnownPeers on bob's context still returns alice's key, so the pin outlives the
        // instance that made it.
        assertEquals(DeviceKeys.publicKey(alice), KnownPeers(bob).publicKeyOf("alice"))
        // A profile altered after signing, or sent without a signature.
        val raised = bobPeers.profilePayload("alice", "Алиса", 2800, "QUJD", null, eph)
        assertEquals(TrustResult.BAD_SIGNATURE, present(alice, sent = raised))
        assertEquals(TrustResult.UNSIGNED, bobPeers.verifyAndRemember("alice", DeviceKeys.publicKey(alice), payload, null))
        // Forgetting the key lets a new one be pinned.
        bobPeers.forget("alice")
        assertEquals(TrustResult.FIRST_SEEN, present(mallory))
        // A fingerprint computed from a public key matches the one the device reports for its own
        // key.
        assertEquals(DeviceKeys.fingerprintOf(DeviceKeys.publicKey(mallory)!!), DeviceKeys.publicKeyFingerprint(mallory))
        assertFalse(DeviceKeys.publicKeyFingerprint(alice) == DeviceKeys.publicKeyFingerprint(mallory))
    }

    @Test fun ephemeralKeysOfTwoDevicesGiveOneSessionKey() {
        val ka = DeviceKeys.generateEphemeral()!!
        val kb = DeviceKeys.generateEphemeral()!!
        // Each side combines its own ephemeral key with the other's encoded public key, and both
        // must reach the same secret for the tags to cross-verify.
        val a = SessionAuth(DeviceKeys.sharedSecretWith(ka, DeviceKeys.encodePublic(kb))!!)
        val b = SessionAuth(DeviceKeys.sharedSecretWith(kb, DeviceKeys.encodePublic(ka))!!)

        val s1 = a.nextSeq()
        val tag1 = a.tag("$s1|hello")!!
        // Because && short-circuits, the sequence number is accepted only after the tag verifies.
        assertTrue(b.verify("$s1|hello", tag1) && b.acceptSeq(s1))
        assertFalse(b.verify("$s1|hullo", tag1))
        // A replayed or older seq is refused once a newer one is accepted.
        assertFalse(b.acceptSeq(s1))
        val s2 = a.nextSeq()
        assertTrue(b.verify("$s2|delta", a.tag("$s2|delta")!!) && b.acceptSeq(s2))
        // Once s2 is accepted, the older s1 stays refused.
        assertFalse(b.acceptSeq(s1))
        // A third device's key gives another session key; a broken peer key gives none.
        val c = SessionAuth(DeviceKeys.sharedSecretWith(DeviceKeys.generateEphemeral()!!, DeviceKeys.encodePublic(kb))!!)
        assertFalse(c.verify("$s1|hello", tag1))
        // A peer key string that isn't a valid key yields null instead of throwing.
        assertNull(DeviceKeys.sharedSecretWith(ka, "bm90IGEga2V5"))
    }

    @Test fun changeSignedThroughSignerCoversItsContent() {
        // The signer gets the data to sign and returns alice's public key paired with her
        // signature over it.
        Change.signer = { DeviceKeys.publicKey(alice)!! to DeviceKeys.sign(alice, it)!! }
        val change = Change.create("dev-a", "alice", ChangeType.FRIEND_ADDED, """{"name":"Bob"}""", 1)
        assertTrue(change.integrityValid() && change.signatureValid())
        // Content changed and the hash recomputed: only the author's signature can tell.
        val forged = change.copy(payload = """{"name":"Eve"}""").let { it.copy(integrity = it.computeIntegrity()) }
        assertTrue(forged.integrityValid())
        assertFalse(forged.signatureValid())
        Change.signer = { null }
        // When the signer returns null, the change is created with an empty signature instead of
        // failing.
        assertEquals("", Change.create("dev-a", "alice", ChangeType.PRESENCE, "{}", 2).signature)
    }
}
