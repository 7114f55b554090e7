/*
 * Resolves one discovered NSD service through Android's ServiceInfo callback API, stores the
 * resulting peer in the shared found map, and republishes the whole peer list on the main
 * dispatcher. The shared done flag lets only the first update add a peer; the callback then
 * unregisters itself. Unregistration and registration failure both shut down the executor and call
 * finish, which ends this resolve attempt. When the service is lost, matching peers are dropped
 * and the list is published again.
 */
package com.example.chessapp.network

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ServiceInfo callback that resolves one discovered service, reports it once
 * and keeps the peer list in sync when the service is lost.
 */
class LanTransportResolveModernCallbackClosure internal constructor(
    private val executor: ExecutorService,
    private val finish: () -> Unit,
    private val done: AtomicReference<Boolean?>,
    private val transport: LanTransport,
    private val found: LinkedHashMap<String, LanPeer>,
    private val nsd: NsdManager,
    private val onFound: (List<LanPeer>) -> Unit,
    private val info: NsdServiceInfo,
) : NsdManager.ServiceInfoCallback {

    /**
     * A failed registration ends the attempt the same way unregistration does.
     */
    override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
        NetworkLog.log("LAN", "Не удалось получить адрес соседа, код $errorCode")
        executor.shutdown()
        finish()
    }

    override fun onServiceUpdated(updated: NsdServiceInfo) {
        if (done.get() == true) return
        done.set(true)

        val host = transport.hostAddressOf(updated)
        // A service with no address, or one that points at this device's own endpoint, adds no
        // peer, but the callback still unregisters below.
        if (host != null && !transport.isSelfEndpoint(host, updated.port)) {
            val peer = LanPeer(
                name = transport.displayNameOf(updated.serviceName),
                host = host,
                port = updated.port,
            )
            synchronized(found) { found[peer.id] = peer }
            // The list is copied under the lock, so onFound receives a snapshot rather than the
            // live map.
            transport.scope.launch(Dispatchers.Main) { onFound(synchronized(found) { found.values.toList() }) }
        }

        try {
            nsd.unregisterServiceInfoCallback(this)
        } catch (e: Exception) {
            // Already unregistered.
        }
    }

    override fun onServiceLost() {
        // Drop peers advertised under the lost service name.
        synchronized(found) { found.entries.removeAll { (_, peer) -> peer.name == transport.displayNameOf(info.serviceName) } }
        transport.scope.launch(Dispatchers.Main) { onFound(synchronized(found) { found.values.toList() }) }
    }

    override fun onServiceInfoCallbackUnregistered() {
        executor.shutdown()
        finish()
    }
}
