/*
 * Copies each transport type emitted by the connection manager into the UI state's transportType
 * until collection ends or the coroutine is cancelled.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.network.ConnectionManager
import kotlinx.coroutines.CoroutineScope

internal class GameViewModelStartVsPlayerNetworkClosure3x1(
    private val manager: ConnectionManager,
    private val viewModel: GameViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.activeTransport.collect { type ->
            viewModel._uiState.value = viewModel._uiState.value.copy(transportType = type)
        }
    }
}
