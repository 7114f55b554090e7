/*
 * Runs two SyncEngine instances against each other over an in-memory FIFO queue. Each Device has
 * its own prefixed prefs, keys, clock and database. Outgoing frames are queued with their
 * recipient as JSON, and pump delivers them until the queue drains, including frames produced
 * while handling others. Change.signer is global, so the signing field picks the signing device.
 * record sets it to the local author, and pump sets it to the recipient before each frame, because
 * changes created while handling a frame belong to that device.
 */
package com.example.chessapp.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.security.DeviceContext
import com.example.chessapp.security.DeviceKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    /** One phone: own prefs, keys, Lamport clock and database. */
    private inner class Device(name: String) {
        val ctx = DeviceContext(ApplicationProvider.getApplicationContext(), name)
        val id = DeviceIdentity.deviceId(ctx)
        val userId = "user-$name"
        /**
         * The constructor is non-public, so it is opened by reflection. This gives each device a
         * separate database under its own DeviceContext path prefix.
         */
        val db: AppDatabase = AppDatabase::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(ctx)
        val applied = mutableListOf<Change>()
        lateinit var peer: Device
        /**
         * Applied changes are collected for assertions, and each outgoing frame is queued for
         * peer. peer is set in init before any session can send.
         */
        val engine = SyncEngine(ctx, db, LamportClock(ctx), id, userId, { false }, { applied += it },
            { link.add(peer to it.toJson()) })

        fun record(type: ChangeType, payload: String, target: String? = null): Change {
            signing = this
            return engine.recordLocal(type, payload, LamportClock(ctx).next(), targetUserId = target)
        }
    }

    /** The in-memory link: frames travel as JSON, in order. */
    private val link = ArrayDeque<Pair<Device, String>>()
    private var signing: Device? = null
    private val a = Device("a")
    private val b = Device("b")

    init {
        a.peer = b
        b.peer = a
        // The lambda reads signing at call time, so the same hook signs as whichever device is
        // current.
        Change.signer = { data -> signing?.let { DeviceKeys.publicKey(it.ctx)!! to DeviceKeys.sign(it.ctx, data)!! } }
    }

    private fun pump() {
        while (link.isNotEmpty()) {
            // removeFirst keeps delivery order; frames queued during onFrame are appended and
            // handled by the same loop.
            val (to, raw) = link.removeFirst()
            signing = to
            to.engine.onFrame(SyncFrame.fromJson(raw)!!)
        }
    }

    @After fun tearDown() {
        Change.signer = null
        a.db.close()
        b.db.close()
    }

    @Test fun twoDevicesExchangeUntilBothHoldEachOthersChanges() {
        val friend = a.record(ChangeType.FRIEND_ADDED, """{"name":"Bob","elo":1300}""")
        val direct = a.record(ChangeType.CHAT_MESSAGE, """{"text":"hi"}""", target = "user-c")
        val profile = b.record(ChangeType.PROFILE_CHANGED, """{"name":"Alice"}""")

        a.engine.startSession()
        b.engine.startSession()
        pump()

        // Everything crossed except the message meant for a third user; each hello also left a
        // presence change on the greeted side, which crossed too.
        assertEquals(a.db.allChangeIds() - direct.changeId, b.db.allChangeIds())
        // The 5 is a's two recorded changes plus b's one, plus one presence change from each
        // hello.
        assertEquals(5, a.db.allChangeIds().size)
        assertTrue(b.applied.any { it.changeId == friend.changeId })
        assertTrue(a.applied.any { it.changeId == profile.changeId })
        // Stored changes keep their authors' signatures; each side acked what it received.
        val all = b.db.changesMissingFor(null, null, emptySet())
        // Every change stored on b, whether local or received, must still verify against its
        // author key.
        assertTrue(all.all { it.signatureValid() })
        assertEquals(setOf(DeviceKeys.publicKey(a.ctx), DeviceKeys.publicKey(b.ctx)), all.map { it.authorKey }.toSet())
        assertTrue(friend.changeId in a.db.ackedIdsFor(b.id))
        assertTrue(profile.changeId in b.db.ackedIdsFor(a.id))
        assertEquals(0, a.engine.remainingCount() + b.engine.remainingCount())
        assertTrue(b.db.lastSeen(a.userId) != null && a.db.lastSeen(b.userId) != null)

        // A change altered on the way is neither stored, applied nor acked.
        signing = a
        // Signed as a, then the payload is altered only in the frame, so the signature no longer
        // covers what arrives.
        val sent = Change.create(a.id, a.userId, ChangeType.FRIEND_ADDED, """{"elo":1300}""", 9)
        link.add(b to SyncFrame.Delta(listOf(sent.copy(payload = """{"elo":3000}""")), 0).toJson())
        val appliedBefore = b.applied.size
        pump()
        assertFalse(b.db.hasChange(sent.changeId))
        assertEquals(appliedBefore, b.applied.size)
        // A rejected change sends no ack back to its author.
        assertFalse(sent.changeId in a.db.ackedIdsFor(b.id))

        // An ack from a device outside the session is refused.
        a.engine.onFrame(SyncFrame.Ack("stranger", listOf(friend.changeId)))
        assertTrue(a.db.ackedIdsFor("stranger").isEmpty())
    }
}
