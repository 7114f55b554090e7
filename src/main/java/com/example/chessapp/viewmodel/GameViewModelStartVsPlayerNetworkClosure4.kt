package com.example.chessapp.viewmodel

import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.mesh.HostingState
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.security.DeviceKeys
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class GameViewModelStartVsPlayerNetworkClosure4(
    private val transport: ConnectionTransport,
    private val viewModel: GameViewModel,
    private val profileSent: AtomicReference<Boolean?>,
    private val timeControl: TimeControl,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transport.connectionState.collect { onState(it) }
    }

    /**
     * Пока хост ждёт соперника, связь ещё не соперник: её может держать сеанс соседа по mesh.
     * Гостя впускает его профиль (GameViewModel.handleNetworkMessage), он и передаёт состояние сюда.
     */
    fun onState(state: ConnectionState) {
        if (HostingState.isWaitingForOpponent) return
        viewModel._uiState.value = viewModel._uiState.value.copy(connectionState = state)
        if (state == ConnectionState.CONNECTED && profileSent.get() != true) {
            profileSent.set(true)
            val me = ProfileStore.get()
            val ctx = viewModel.getAppContext()
            // Our ephemeral session public key is included in the signed
            // profile payload, next to the stable identity public key.
            val sessionPub = viewModel.ephemeralKeys?.let { DeviceKeys.encodePublic(it) }.orEmpty()
            val knownPeers = viewModel.getKnownPeers()
            val sigPayload = knownPeers?.profilePayload(
                me.userId, me.name, me.elo, me.avatarBase64, me.backgroundBase64, sessionPub
            )
            transport.send(
                GameMessage.ProfileMsg(
                    me.userId, me.name, me.avatarBase64, me.backgroundBase64, me.elo,
                    publicKey = ctx?.let { DeviceKeys.publicKey(it) }.orEmpty(),
                    ephemeralKey = sessionPub,
                    signature = if (ctx != null && sigPayload != null) DeviceKeys.sign(ctx, sigPayload).orEmpty() else "",
                )
            )
            // If we already advanced past ply 0, ask the peer for the
            // moves we missed.
            if (viewModel.lastAppliedPly > 0) {
                viewModel.sendGameMessage(
                    GameMessage.RequestMovesMsg(viewModel.networkGameId, viewModel.lastAppliedPly + 1)
                )
            }
            viewModel._uiState.value = viewModel._uiState.value.copy(opponentConnected = true)
            viewModel.setupClock(timeControl)
            // Connection is established: no longer waiting for a peer.
            HostingState.stopWaiting()
        }
        if (state != ConnectionState.CONNECTED) {
            profileSent.set(false)
            // Drop per-session crypto and mint fresh ephemeral keys for
            // the next connection.
            viewModel.sessionAuth = null
            viewModel.ephemeralKeys = DeviceKeys.generateEphemeral()
        }
        when {
            state == ConnectionState.DISCONNECTED || state == ConnectionState.FAILED -> {
                if (viewModel._uiState.value.status == GameStatus.ONGOING && !viewModel._uiState.value.opponentLeft) {
                    // Opponent dropped mid-game: pause the clock and start
                    // a reconnect grace period.
                    viewModel._uiState.value = viewModel._uiState.value.copy(reconnecting = true)
                    viewModel.clock?.pause()
                    viewModel.startReconnectGrace()
                } else {
                    viewModel.endNetworkSession()
                }
            }
            state == ConnectionState.CONNECTED -> {
                viewModel.reconnectJob?.cancel()
                viewModel.reconnectJob = null
                if (viewModel._uiState.value.reconnecting) {
                    viewModel._uiState.value = viewModel._uiState.value.copy(reconnecting = false)
                    viewModel.clock?.start(viewModel._uiState.value.board.sideToMove)
                }
            }
        }
    }
}
