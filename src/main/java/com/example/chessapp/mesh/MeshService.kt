/*
 * Runs the mesh discovery layer as a foreground service that keeps nearby players visible. A start
 * command brings up each ready transport (Bluetooth, LAN), which reports found peers into
 * MeshRegistry. It also starts a MeshSyncManager and a loop that prunes the registry every 20
 * seconds. All coroutines share one scope, and that scope being non-null marks the service as
 * initialised. On destroy, the transports are only paused if a game holds the transport lease;
 * otherwise they are shut down and the registry is cleared.
 */
package com.example.chessapp.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.network.TransportLease
import com.example.chessapp.network.TransportOwner
import com.example.chessapp.network.Transports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MeshService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 4711
        private const val CHANNEL_ID = "mesh_city"

        const val ACTION_STOP = "com.example.chessapp.mesh.STOP"

        /**
         * Does nothing when no channel is ready, so the service is never launched without at least
         * one usable transport.
         */
        fun start(context: Context) {
            val status = NetworkRequirements.check(context)
            if (!status.anyChannelReady) return
            context.startForegroundService(Intent(context, MeshService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeshService::class.java))
        }

        /**
         * Start re-checks the requirements, so a restart can leave the service stopped if no
         * channel is ready any more.
         */
        fun restart(context: Context) {
            stop(context)
            start(context)
        }
    }

    /**
     * These stay null until the first non-stop start command, and onDestroy relies on null-safe
     * calls to skip whatever was never created.
     */
    private var scope: CoroutineScope? = null
    private var bleTransport: BleTransport? = null
    private var lanTransport: LanTransport? = null
    private var syncManager: MeshSyncManager? = null
    private var loopJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Runs on every non-stop command, before the guard below, because a service launched with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Repeated start commands keep the existing transports, sync manager and loop instead of
        // creating duplicates.
        if (scope != null) return START_STICKY

        // The SupervisorJob keeps a failing child, such as the prune loop, from cancelling its
        // siblings; with no dispatcher given, children run on Dispatchers.Default.
        val newScope = CoroutineScope(SupervisorJob())
        scope = newScope
        MeshRegistry.setRunning(true)

        val context = this
        val status = NetworkRequirements.check(context)

        if (status.bluetoothReady) {
            val ble = Transports.ble(context)
            bleTransport = ble
            ble.startPresence()
            // Bluetooth peers are keyed by device address and carry a fingerprint, while LAN peers
            // below have none.
            ble.discoverNearby { players ->
                players.forEach { player ->
                    MeshRegistry.report(
                        MeshPeer(
                            address = player.address,
                            name = player.name,
                            source = MeshSource.BLUETOOTH,
                            fingerprint = player.fingerprint
                        )
                    )
                }
            }
        }

        if (status.lanReady) {
            val lan = Transports.lan(context)
            lanTransport = lan
            lan.startPresence()
            lan.discoverPeers { peers ->
                peers.forEach { peer ->
                    MeshRegistry.report(
                        MeshPeer(address = peer.id, name = peer.name, source = MeshSource.LAN)
                    )
                }
            }
        }

        // The sync manager gets the same scope, so cancelling the scope in onDestroy also ends any
        // of its coroutines that stop() left running.
        val sync = MeshSyncManager(context, newScope)
        sync.start()
        syncManager = sync

        // The first prune happens 20 seconds after start, and the loop only ends when loopJob or
        // the scope is cancelled.
        loopJob = newScope.launch {
            while (true) {
                delay(20_000)
                MeshRegistry.pruneStale()
                MeshRegistry.pruneAnnouncements()
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        loopJob?.cancel()
        syncManager?.stop()
        syncManager = null
        // The lease is read once, when the service is destroyed, so a game that starts afterwards
        // does not stop the shutdown.
        val leaseOwner = TransportLease.current

        // A running game still holds the transports, so only stop discovery.
        if (leaseOwner == TransportOwner.GAME) {
            bleTransport?.stopDiscovery()
            lanTransport?.stopDiscovery()
            scope?.cancel()
            scope = null
            MeshRegistry.setRunning(false)
            super.onDestroy()
            return
        }

        // In this path the registry is also emptied, whereas the game path keeps the peers it
        // already holds.
        bleTransport?.shutdown()
        lanTransport?.shutdown()
        scope?.cancel()
        scope = null
        MeshRegistry.setRunning(false)
        MeshRegistry.clear()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val context = this
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent each time the
        // notification is rebuilt.
        val openAppIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(getString(R.string.mesh_notification_title))
            .setContentText(getString(R.string.mesh_notification_text))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openAppIntent)
            .build()
    }

    /**
     * Called from onCreate, so the channel exists before onStartCommand posts the foreground
     * notification on it.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.mesh_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.mesh_channel_description)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
