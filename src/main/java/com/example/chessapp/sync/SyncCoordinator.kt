/*
 * Connects a SyncEngine to the app. Change.signer uses DeviceKeys to return a public key and
 * signature pair. Engine frames go out as JSON through the view model, and changes applied for
 * this user go to ChangeApplier. start() parses incoming frames and runs a polling loop that
 * starts one session each time the app becomes connected and authenticated.
 */
package com.example.chessapp.sync

import android.content.Context

import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.viewmodel.GameViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Связывает синхронизационный движок с приложением: подаёт ему подпись и
 * ключи из [DeviceKeys], читает и пишет БД, отправляет кадры через ViewModel,
 * а входящие изменения передаёт [ChangeApplier]. Сессию открывает при каждом
 * появлении подключения с авторизацией.
 */
class SyncCoordinator(
    context: Context,
    private val viewModel: GameViewModel,
    private val scope: CoroutineScope
) {
    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)
    private val applier = ChangeApplier(context)
    private val lamportClock = LamportClock(context)

    init {
        // Change.signer is a global set before the engine is built; if either the key or the
        // signature is missing it yields null.
        Change.signer = { data ->
            val pub = DeviceKeys.publicKey(context)
            val sig = DeviceKeys.sign(context, data)
            if (pub == null || sig == null) null else pub to sig
        }
    }

    private val engine = SyncEngine(
        context = context,
        db = db,
        clock = lamportClock,
        selfDeviceId = DeviceIdentity.deviceId(context),
        selfUserId = ProfileStore.userId(),
        relayEnabled = { settings.relayEnabled },
        onApply = { applier.apply(it) },
        sendFrame = { viewModel.sendSyncFrame(it.toJson()) }
    )

    /**
     * Read and written only inside the polling coroutine; cleared while offline so the next
     * reconnect sends a fresh Hello.
     */
    private var sessionStarted = false

    fun start() {
        viewModel.setOnSyncFrame { raw ->
            try {
                // A frame that parses to null is ignored; one that throws is logged and skipped.
                SyncFrame.fromJson(raw)?.let { engine.onFrame(it) }
            } catch (e: Exception) {
                NetworkLog.log("SYNC", "Повреждённый кадр синхронизации пропущен")
            }
        }

        scope.launch {
            while (true) {
                val online = viewModel.isConnected() && viewModel.isAuthenticated()
                if (online && !sessionStarted) {
                    sessionStarted = true
                    engine.startSession()
                } else if (!online) {
                    sessionStarted = false
                }
                // Checks once per second until the scope is cancelled.
                delay(1000)
            }
        }
    }
}
