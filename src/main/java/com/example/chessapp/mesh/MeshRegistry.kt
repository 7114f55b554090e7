package com.example.chessapp.mesh

import com.example.chessapp.network.PeerEndpoint
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared, in-memory registry of what is currently seen on the mesh.
 *
 * It holds two views used for identity resolution:
 *  - [peers] — everything a discovery source has heard, keyed by address;
 *    identity is attached when it becomes known.
 *  - [announcements] — the most recent [PlayerAnnouncement] per user.
 */
object MeshRegistry {

    /** Drop peers not heard from within this window. */
    private const val VISIBLE_WINDOW_MS = 60_000L

    /** Announcements older than this are treated as expired. */
    private const val ANNOUNCEMENT_TTL_MS = 300_000L

    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = _peers

    private val _announcements = MutableStateFlow<Map<String, PlayerAnnouncement>>(emptyMap())
    val announcements: StateFlow<Map<String, PlayerAnnouncement>> = _announcements

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running

    fun setRunning(value: Boolean) { _running.value = value }

    /** Upsert a peer sighting, stamping it fresh. Preserves known identity. */
    fun report(peer: MeshPeer) {
        // Read-modify-write on the flow value is not atomic; concurrent reports can overwrite each
        // other's changes.
        val current = _peers.value.toMutableList()
        val index = current.indexOfFirst { it.address == peer.address }
        if (index >= 0) {
            val existing = current[index]
            // Identity fields in the new sighting win only when non-null; a sighting without
            // identity keeps the userId and fingerprint already attached.
            current[index] = peer.copy(
                userId = peer.userId ?: existing.userId,
                fingerprint = peer.fingerprint ?: existing.fingerprint
            )
        } else {
            current.add(peer)
        }
        // Pruning uses the current time against each peer's own stamp, so an incoming peer
        // carrying an old lastSeenAt can be dropped right after being added.
        _peers.value = current.filter { System.currentTimeMillis() - it.lastSeenAt < VISIBLE_WINDOW_MS }
    }

    /**
     * Merge an announcement. Newer wins per userId.
     */
    fun applyAnnouncement(announcement: PlayerAnnouncement) {
        val current = _announcements.value
        val existing = current[announcement.userId]
        // An equal timestamp is ignored, so re-delivering the same announcement leaves the map
        // untouched and does not re-emit.
        if (existing != null && existing.announcedAt >= announcement.announcedAt) return
        _announcements.value = current + (announcement.userId to announcement)
    }

    /** Unexpired announcements, newest first. */
    fun freshAnnouncements(): List<PlayerAnnouncement> {
        val now = System.currentTimeMillis()
        // Expired entries stay in the map until pruneAnnouncements runs; they are only hidden
        // here.
        return _announcements.value.values
            .filter { now - it.announcedAt < ANNOUNCEMENT_TTL_MS }
            .sortedByDescending { it.announcedAt }
    }

    /**
     * Bind an address to an identity directly, regardless of fingerprints.
     */
    fun attachUserId(address: String, userId: String) {
        _peers.value = _peers.value.map {
            // Unlike linkByFingerprint, this overwrites any existing userId on that address.
            if (it.address == address) it.copy(userId = userId) else it
        }
    }

    /**
     * Attach discovered peers without an identity yet to [userId] when their
     * fingerprint matches.
     */
    fun linkByFingerprint(userId: String, fingerprint: String) {
        _peers.value = _peers.value.map {
            // Peers already bound to a user are skipped, so a fingerprint match never moves a peer
            // to a different userId.
            if (it.userId == null && it.fingerprint == fingerprint) it.copy(userId = userId) else it
        }
    }

    /** The discovered endpoint for a userId, if the mesh can see them now. */
    fun endpointFor(userId: String): MeshPeer? =
        _peers.value.firstOrNull { it.userId == userId }

    /**
     * The discovered addresses for a userId, keyed by transport. The LAN address
     * falls back to the announcement's address when no LAN peer is known.
     */
    fun addressesFor(userId: String): PeerEndpoint {
        val matches = _peers.value.filter { it.userId == userId }
        val ble = matches.firstOrNull { it.source == MeshSource.BLUETOOTH }?.address
        val lan = matches.firstOrNull { it.source == MeshSource.LAN }
        // The announced address is used only when no LAN peer is bound, even if a Bluetooth peer
        // is.
        val announcedAddress = _announcements.value[userId]?.address
        return PeerEndpoint(
            userId = userId,
            bluetoothAddress = ble,
            lanAddress = lan?.address ?: announcedAddress
        )
    }

    /** Remove stale peers that have gone quiet. */
    fun pruneStale() {
        val now = System.currentTimeMillis()
        _peers.value = _peers.value.filter { now - it.lastSeenAt < VISIBLE_WINDOW_MS }
    }

    /** Forget all peers and announcements. */
    fun clear() {
        _peers.value = emptyList()
        _announcements.value = emptyMap()
    }

    /** Drop expired announcements. */
    fun pruneAnnouncements() {
        val now = System.currentTimeMillis()
        _announcements.value = _announcements.value
            .filterValues { now - it.announcedAt < ANNOUNCEMENT_TTL_MS }
    }
}
