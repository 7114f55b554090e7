/*
 * Cleanup result for a DisposableEffect that stops LAN discovery when the effect leaves
 * composition or restarts.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chessapp.network.LanTransport

private class LanDiscoveryDisposable(private val lanTransport: LanTransport) : DisposableEffectResult {
    override fun dispose() = lanTransport.stopDiscovery()
}
