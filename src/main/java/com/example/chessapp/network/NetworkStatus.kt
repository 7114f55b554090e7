/*
 * Holds raw readiness flags and derives per-channel readiness: Bluetooth needs support, power and
 * permissions, LAN needs only Wi-Fi, and notificationsGranted affects neither.
 */
package com.example.chessapp.network

/** Готовность каналов связи, как её видит [NetworkRequirements.check]. */
data class NetworkStatus(
    val bluetoothSupported: Boolean,
    val bluetoothOn: Boolean,
    val wifiConnected: Boolean,
    val permissionsGranted: Boolean,
    val notificationsGranted: Boolean,
) {
    val bluetoothReady: Boolean get() = bluetoothSupported && bluetoothOn && permissionsGranted
    val lanReady: Boolean get() = wifiConnected
    val anyChannelReady: Boolean get() = bluetoothReady || lanReady
}
