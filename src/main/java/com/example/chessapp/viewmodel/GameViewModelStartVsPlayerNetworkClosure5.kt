/*
 * Polls the LAN transport for its host address up to 20 times, 250 ms apart (about 5 seconds in
 * all). It stores the first non-null address as manualHostAddress; if none appears, the UI state
 * is left unchanged.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.LanTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class GameViewModelStartVsPlayerNetworkClosure5(
    private val transport: ConnectionTransport,
    private val viewModel: GameViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Poll until the host address becomes known, then show it for
        // manual entry.
        for (i in 0 until 20) {
            // If the transport is not a LanTransport, this cast throws ClassCastException.
            val addr = (transport as LanTransport).hostAddressForManualEntry
            if (addr != null) {
                viewModel._uiState.value = viewModel._uiState.value.copy(manualHostAddress = addr)
                return
            }
            delay(250)
        }
    }
}
