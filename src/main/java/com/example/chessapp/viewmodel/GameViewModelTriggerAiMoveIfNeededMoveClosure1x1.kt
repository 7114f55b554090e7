/*
 * Returns the AI's move for the given UI state by asking ChessAI for the best move on its board at
 * its difficulty; a null result is passed through.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.ai.ChessAI
import com.example.chessapp.engine.Move
import kotlinx.coroutines.CoroutineScope

internal class GameViewModelTriggerAiMoveIfNeededMoveClosure1x1(
    private val state: GameUiState,
) : suspend (CoroutineScope) -> Move? {
    override suspend fun invoke(scope: CoroutineScope): Move? {
        return ChessAI.bestMove(state.board, state.aiDifficulty)
    }
}
