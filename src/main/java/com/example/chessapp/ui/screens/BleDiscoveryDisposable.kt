/*
 * Cleanup result for a DisposableEffect that stops BLE discovery when the effect leaves
 * composition or restarts.
 */
package com.example.chessapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.example.chessapp.network.BleTransport

private class BleDiscoveryDisposable(private val bleTransport: BleTransport) : DisposableEffectResult {
    override fun dispose() = bleTransport.stopDiscovery()
}
