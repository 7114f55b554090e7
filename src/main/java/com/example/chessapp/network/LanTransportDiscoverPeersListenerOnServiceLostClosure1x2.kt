package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope

/** Publishes the current peer list after a service disappeared. */
internal class LanTransportDiscoverPeersListenerOnServiceLostClosure1x2(
    private val onFound: (List<LanPeer>) -> Unit,
    private val found: LinkedHashMap<String, LanPeer>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onFound(synchronized(found) { found.values.toList() })
    }
}
