/*
 * Stores sync changes, per-peer acknowledgements and presence in one SQLite file, reached through
 * a single process-wide helper returned by get(). Local and incoming changes enter through
 * insertChange, whose boolean result tells the caller whether the change was both valid and new;
 * duplicates and changes that fail the integrity check are dropped, and the stored row is left
 * untouched. Outgoing batches come from changesMissingFor, which leaves out ids that markAcked
 * recorded for that peer and ids the peer reports as already known. markAcked also promotes those
 * changes to DELIVERED. Enum fields are stored by name, so the readers and the literal strings in
 * queries depend on those names staying stable.
 */
package com.example.chessapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * SQLite schema for the sync model. Four tables:
 *
 *  - changes      — every change this device has ever seen, whether it
 *                   originated here or arrived from a peer.
 *  - sync_state   — per-peer cursor: last ACKed timestamp and last sync time.
 *  - peer_acks    — per-peer set of change ids that peer has confirmed they
 *                   already have, so we never re-send them.
 *  - presence     — last-seen heartbeat per remote userId.
 *
 * Access goes through raw SQLiteDatabase.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "chessapp.db"
        private const val DB_VERSION = 2

        /**
         * Double-checked locking: the volatile field lets callers skip the lock once an instance
         * exists, and the second null check inside synchronized stops two threads from each
         * building a helper.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        /**
         * Only the first call's context is used; later calls return the cached instance whatever
         * context they pass.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppDatabase(context).also { INSTANCE = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE changes (
                changeId TEXT PRIMARY KEY NOT NULL,
                deviceId TEXT NOT NULL,
                userId TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                type TEXT NOT NULL,
                version INTEGER NOT NULL,
                payload TEXT NOT NULL,
                hopCount INTEGER NOT NULL,
                maxHops INTEGER NOT NULL,
                targetUserId TEXT,
                conversationId TEXT,
                integrity TEXT,
                authorKey TEXT,
                signature TEXT,
                deliveryState TEXT NOT NULL,
                appliedLocally INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // These indexes serve the timestamp ordering used by most reads, the conversation filter
        // in changesForConversation and the state filter in pendingChanges.
        db.execSQL("CREATE INDEX idx_changes_ts ON changes(timestamp)")
        db.execSQL("CREATE INDEX idx_changes_conv ON changes(conversationId)")
        db.execSQL("CREATE INDEX idx_changes_delivery ON changes(deliveryState)")

        db.execSQL("""
            CREATE TABLE sync_state (
                peerDeviceId TEXT PRIMARY KEY NOT NULL,
                lastAckedTimestamp INTEGER NOT NULL DEFAULT 0,
                lastSyncAt INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE peer_acks (
                peerDeviceId TEXT NOT NULL,
                changeId TEXT NOT NULL,
                PRIMARY KEY (peerDeviceId, changeId)
            )
        """.trimIndent())

        db.execSQL("""
            CREATE TABLE presence (
                userId TEXT PRIMARY KEY NOT NULL,
                lastSeenAt INTEGER NOT NULL,
                source TEXT NOT NULL
            )
        """.trimIndent())
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // No migrations: on upgrade we drop the sync tables and rebuild.
        db.execSQL("DROP TABLE IF EXISTS changes")
        db.execSQL("DROP TABLE IF EXISTS sync_state")
        db.execSQL("DROP TABLE IF EXISTS peer_acks")
        db.execSQL("DROP TABLE IF EXISTS presence")
        // Because the tables are rebuilt, every stored change, ack, sync cursor and presence row
        // is lost on a version bump.
        onCreate(db)
    }

    // ── Changes ───────────────────────────────────────────────────────────────

    /**
     * Insert (and verify) a change. Returns true if it's new — false means we
     * already have it, so the caller should NOT propagate further. A change
     * that fails its integrity check also returns false and is not stored.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun insertChange(change: Change, appliedLocally: Boolean = false): Boolean {
        // Checks integrity
        if (!change.integrityValid()) return false
        // Enums are written as their name strings and nullable fields may be stored as NULL;
        // cursorToChange reverses both, so renaming an enum constant makes older rows unreadable.
        val values = ContentValues().apply {
            put("changeId", change.changeId)
            put("deviceId", change.deviceId)
            put("userId", change.userId)
            put("timestamp", change.timestamp)
            put("type", change.type.name)
            put("version", change.version)
            put("payload", change.payload)
            put("hopCount", change.hopCount)
            put("maxHops", change.maxHops)
            put("targetUserId", change.targetUserId)
            put("conversationId", change.conversationId)
            put("integrity", change.integrity)
            put("authorKey", change.authorKey)
            put("signature", change.signature)
            put("deliveryState", change.deliveryState.name)
            put("appliedLocally", if (appliedLocally) 1 else 0)
        }
        // CONFLICT_IGNORE returns -1 when the changeId already exists and leaves that row's
        // deliveryState and appliedLocally as they were, which is how a duplicate becomes a false
        // result.
        val rowId = writableDatabase.insertWithOnConflict(
            "changes", null, values, SQLiteDatabase.CONFLICT_IGNORE
        )
        return rowId != -1L
    }

    fun bumpHopCount(changeId: String, newHopCount: Int) {
        // The hopCount < ? guard only ever raises the count: a stored 2 with a new 5 becomes 5, a
        // stored 4 with a new 3 stays 4, and an unknown changeId updates nothing.
        writableDatabase.execSQL(
            "UPDATE changes SET hopCount = ? WHERE changeId = ? AND hopCount < ?",
            arrayOf(newHopCount, changeId, newHopCount)
        )
    }

    fun hasChange(changeId: String): Boolean {
        // SELECT 1 with LIMIT 1 only tests existence; moveToFirst is true exactly when a row
        // matched.
        readableDatabase.rawQuery(
            "SELECT 1 FROM changes WHERE changeId = ? LIMIT 1", arrayOf(changeId)
        ).use { return it.moveToFirst() }
    }

    /** Snapshot of every change id we currently have. */
    fun allChangeIds(): Set<String> {
        // Reads the whole table into memory on each call.
        val out = HashSet<String>()
        readableDatabase.rawQuery("SELECT changeId FROM changes", null).use { cur ->
            while (cur.moveToNext()) out.add(cur.getString(0))
        }
        return out
    }

    /** Most-recent [limit] changeIds we hold, newest first. */
    fun recentChangeIds(limit: Int): Set<String> {
        val out = LinkedHashSet<String>()
        // The LinkedHashSet keeps the newest-first order of the query, which a plain HashSet would
        // lose.
        readableDatabase.rawQuery(
            "SELECT changeId FROM changes ORDER BY timestamp DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { cur -> while (cur.moveToNext()) out.add(cur.getString(0)) }
        return out
    }

    /**
     * Oldest local timestamp among [ids], or 0 if none of them exists locally.
     */
    fun oldestTimestampOf(ids: Set<String>): Long {
        // Returns early rather than building a query with an empty IN list.
        if (ids.isEmpty()) return 0L
        // One placeholder per id, so three ids give "?,?,?", and the ids themselves are bound as
        // arguments rather than spliced into the SQL.
        val placeholders = ids.joinToString(",") { "?" }
        readableDatabase.rawQuery(
            "SELECT MIN(timestamp) FROM changes WHERE changeId IN ($placeholders)",
            ids.toTypedArray(),
        ).use { cur -> return if (cur.moveToFirst()) cur.getLong(0) else 0L }
    }

    /**
     * Return up to [limit] changes the peer doesn't yet have, oldest first.
     * Skips:
     *  - changeIds in the per-peer ack table for [peerDeviceId], if given,
     *  - changes whose targetUserId is set and doesn't match [peerUserId],
     *  - changeIds in [peerKnownIds] whose timestamp is at or after
     *    [oldestKnownAt]; known ids older than that are sent anyway.
     *
     * [limit] bounds a single batch.
     */
    fun changesMissingFor(
        peerDeviceId: String?,
        peerUserId: String?,
        peerKnownIds: Set<String>,
        limit: Int = 200,
        oldestKnownAt: Long = 0L,
    ): List<Change> {
        val out = ArrayList<Change>()

        // Without a peerDeviceId there is no ack table to consult, so every change is a candidate
        // and only the Kotlin filters below narrow the batch.
        val (sql, args) = if (peerDeviceId != null) {
            "SELECT * FROM changes c " +
                    "WHERE NOT EXISTS (SELECT 1 FROM peer_acks a " +
                    "WHERE a.peerDeviceId = ? AND a.changeId = c.changeId) " +
                    "ORDER BY timestamp ASC" to arrayOf(peerDeviceId)
        } else {
            "SELECT * FROM changes ORDER BY timestamp ASC" to null
        }
        readableDatabase.rawQuery(sql, args).use { cur ->
            while (cur.moveToNext() && out.size < limit) {
                val cid = cur.getString(cur.getColumnIndexOrThrow("changeId"))
                val target = cur.getString(cur.getColumnIndexOrThrow("targetUserId"))
                // Filter direct messages to the right recipient.
                if (target != null && target != peerUserId) continue
                // Skip what the peer listed as known, unless it is older than
                // the oldest-known marker.
                val ts = cur.getLong(cur.getColumnIndexOrThrow("timestamp"))
                // Example: with oldestKnownAt at 1000, a known id stamped 1200 is skipped but one
                // stamped 900 is still sent; at the default of 0, every known id with a
                // non-negative timestamp is skipped.
                if (ts >= oldestKnownAt && cid in peerKnownIds) continue
                out.add(cursorToChange(cur))
            }
        }
        return out
    }


    /**
     * Sets the state unconditionally, so unlike markAcked it can overwrite a READ state.
     */
    fun updateDeliveryState(changeId: String, state: DeliveryState) {
        writableDatabase.execSQL(
            "UPDATE changes SET deliveryState = ? WHERE changeId = ?",
            arrayOf(state.name, changeId)
        )
    }

    fun pendingChanges(): List<Change> {
        val out = ArrayList<Change>()
        // The literal must equal the name the pending DeliveryState is stored under, since
        // insertChange writes states by name.
        readableDatabase.rawQuery(
            "SELECT * FROM changes WHERE deliveryState = ? ORDER BY timestamp ASC",
            arrayOf("PENDING")
        ).use { cur -> while (cur.moveToNext()) out.add(cursorToChange(cur)) }
        return out
    }

    fun changesForConversation(conversationId: String): List<Change> {
        val out = ArrayList<Change>()
        // CHAT_MESSAGE likewise has to match the stored ChangeType name, and other change types in
        // the same conversation are left out.
        readableDatabase.rawQuery(
            "SELECT * FROM changes WHERE conversationId = ? AND type = ? " +
                    "ORDER BY timestamp ASC",
            arrayOf(conversationId, "CHAT_MESSAGE")
        ).use { cur -> while (cur.moveToNext()) out.add(cursorToChange(cur)) }
        return out
    }

    /**
     * A missing integrity, authorKey or signature reads back as an empty string, while
     * targetUserId and conversationId stay null; valueOf throws IllegalArgumentException if a
     * stored enum name no longer exists.
     */
    private fun cursorToChange(c: Cursor): Change = Change(
        changeId = c.getString(c.getColumnIndexOrThrow("changeId")),
        deviceId = c.getString(c.getColumnIndexOrThrow("deviceId")),
        userId = c.getString(c.getColumnIndexOrThrow("userId")),
        timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp")),
        type = ChangeType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))),
        version = c.getLong(c.getColumnIndexOrThrow("version")),
        payload = c.getString(c.getColumnIndexOrThrow("payload")),
        hopCount = c.getInt(c.getColumnIndexOrThrow("hopCount")),
        maxHops = c.getInt(c.getColumnIndexOrThrow("maxHops")),
        targetUserId = c.getString(c.getColumnIndexOrThrow("targetUserId")),
        conversationId = c.getString(c.getColumnIndexOrThrow("conversationId")),
        integrity = c.getString(c.getColumnIndexOrThrow("integrity")) ?: "",
        authorKey = c.getString(c.getColumnIndexOrThrow("authorKey")) ?: "",
        signature = c.getString(c.getColumnIndexOrThrow("signature")) ?: "",
        deliveryState = DeliveryState.valueOf(
            c.getString(c.getColumnIndexOrThrow("deliveryState"))
        )
    )

    // ── Sync state / acks ─────────────────────────────────────────────────────

    fun markAcked(peerDeviceId: String, changeIds: Collection<String>) {
        val db = writableDatabase
        // One transaction makes the acks, the state promotions and the sync_state update land
        // together or not at all; endTransaction rolls back if setTransactionSuccessful was not
        // reached.
        db.beginTransaction()
        try {
            for (id in changeIds) {
                // INSERT OR IGNORE makes re-acking an id harmless, since the composite primary key
                // already holds that pair.
                db.execSQL(
                    "INSERT OR IGNORE INTO peer_acks (peerDeviceId, changeId) VALUES (?, ?)",
                    arrayOf(peerDeviceId, id)
                )
                // Mark the acked change DELIVERED. READ stays READ (we never downgrade).
                db.execSQL(
                    "UPDATE changes SET deliveryState = ? " +
                            "WHERE changeId = ? AND deliveryState != ?",
                    arrayOf("DELIVERED", id, "READ"),
                )
            }
            // INSERT OR REPLACE rewrites the whole row, so COALESCE carries over the stored
            // lastAckedTimestamp (0 for a new peer) and only lastSyncAt is refreshed; this runs
            // even when changeIds is empty.
            db.execSQL(
                "INSERT OR REPLACE INTO sync_state (peerDeviceId, lastAckedTimestamp, lastSyncAt) " +
                        "VALUES (?, COALESCE((SELECT lastAckedTimestamp FROM sync_state WHERE peerDeviceId = ?), 0), ?)",
                arrayOf(peerDeviceId, peerDeviceId, System.currentTimeMillis())
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns every id recorded for the peer, the same set that changesMissingFor excludes through
     * its NOT EXISTS subquery.
     */
    fun ackedIdsFor(peerDeviceId: String): Set<String> {
        val out = HashSet<String>()
        readableDatabase.rawQuery(
            "SELECT changeId FROM peer_acks WHERE peerDeviceId = ?",
            arrayOf(peerDeviceId)
        ).use { cur -> while (cur.moveToNext()) out.add(cur.getString(0)) }
        return out
    }

    // ── Presence ──────────────────────────────────────────────────────────────

    fun updatePresence(userId: String, seenAt: Long, source: String) {
        // Replaces the row outright, so a call with an older seenAt overwrites a newer one.
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO presence (userId, lastSeenAt, source) VALUES (?, ?, ?)",
            arrayOf(userId, seenAt, source)
        )
    }

    fun presenceSource(userId: String): String? {
        // Both presence readers return null when the user has never been recorded.
        readableDatabase.rawQuery(
            "SELECT source FROM presence WHERE userId = ?", arrayOf(userId)
        ).use { cur -> return if (cur.moveToFirst()) cur.getString(0) else null }
    }

    fun lastSeen(userId: String): Long? {
        readableDatabase.rawQuery(
            "SELECT lastSeenAt FROM presence WHERE userId = ?", arrayOf(userId)
        ).use { cur -> return if (cur.moveToFirst()) cur.getLong(0) else null }
    }
}
