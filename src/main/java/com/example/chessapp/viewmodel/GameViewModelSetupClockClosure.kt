/*
 * Collects a game clock's state flow and folds each update into the view model's UI state, turning
 * a flag during an ongoing game into a TIMEOUT. In an AI game the flag also records a win or loss,
 * applies an Elo change against the AI's nominal rating and clears the saved game. In a network
 * game it applies an Elo change against the opponent's rating. Collection suspends until the flow
 * ends or the coroutine is cancelled.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.clock.GameClock
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.stats.Stats
import kotlinx.coroutines.CoroutineScope

internal class GameViewModelSetupClockClosure(
    private val newClock: GameClock,
    private val viewModel: GameViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        newClock.state.collect { clockState ->
            val cur = viewModel._uiState.value
            // Requiring ONGOING makes the scoring run once: the first flagged update sets TIMEOUT,
            // so later emissions with the same flag skip it.
            val flagged = clockState.flagged != null && cur.status == GameStatus.ONGOING
            val newStatus = if (flagged) GameStatus.TIMEOUT else cur.status
            // Award the win to the clock **owner**, not `sideToMove`: if side X's
            // clock falls to 0, the opponent wins regardless of whose turn it is.
            if (flagged && cur.mode == GameMode.VS_AI) {
                val opponentFlagged = clockState.flagged != cur.myColor
                if (opponentFlagged) Stats.recordWinVsAi() else Stats.recordLossVsAi()
                ProfileStore.applyEloDelta(ProfileStore.aiNominalElo(cur.aiDifficulty), if (opponentFlagged) 1.0 else 0.0)
                GameSaveStore.clear()
            }
            if (flagged && cur.mode == GameMode.VS_PLAYER_NETWORK) {
                val opponentFlagged = clockState.flagged != cur.myColor
                // If no opponent profile is known, 1200 is used; a score of 1.0 means the local
                // player won.
                ProfileStore.applyEloDelta(cur.opponentProfile?.elo ?: 1200, if (opponentFlagged) 1.0 else 0.0)
            }
            viewModel._uiState.value = cur.copy(
                clock = clockState,
                status = newStatus,
                timedOutSide = clockState.flagged ?: cur.timedOutSide,
            )
        }
    }
}
