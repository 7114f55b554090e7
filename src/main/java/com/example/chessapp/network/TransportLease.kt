/*
 * Arbitrates which TransportOwner may use the transports through one atomic reference, where NONE
 * means free. Callers acquire before use, check stillOwns while working, and release when done.
 */
package com.example.chessapp.network

import java.util.concurrent.atomic.AtomicReference

/**
 * Single owner gate for the transports: at most one [TransportOwner] holds the
 * lease at a time.
 */
object TransportLease {
    private val owner = AtomicReference(TransportOwner.NONE)

    val current: TransportOwner get() = owner.get()

    val isBusy: Boolean get() = owner.get() != TransportOwner.NONE

    /**
     * Greedy: the game always gets the handle, replacing any current owner.
     * Other owners only get it while the lease is free.
     */
    fun acquire(who: TransportOwner): Boolean {
        if (who == TransportOwner.GAME) { owner.set(TransportOwner.GAME); return true }
        return owner.compareAndSet(TransportOwner.NONE, who)
    }

    /**
     * Compare-and-set means that a MESH release after GAME has taken over leaves GAME's lease in
     * place.
     */
    fun release(who: TransportOwner) { owner.compareAndSet(who, TransportOwner.NONE) }

    fun stillOwns(who: TransportOwner): Boolean = owner.get() == who
}
