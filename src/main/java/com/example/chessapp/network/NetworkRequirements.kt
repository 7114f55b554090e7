/*
 * Collects the device's networking readiness into one NetworkStatus snapshot. It covers Bluetooth
 * support and enabled state, Wi-Fi or Ethernet connectivity, whether every nearby permission is
 * granted, and notification permission. Each call queries system services again and keeps no
 * state.
 */
package com.example.chessapp.network

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat

object NetworkRequirements {
    /**
     * Bluetooth counts as supported when an adapter exists and the device has
     * Bluetooth LE; it counts as on only when that adapter reports itself enabled.
     * A [SecurityException] from the adapter is treated as "off".
     */
    fun check(context: Context): NetworkStatus {
        // The as? cast turns a missing or differently typed service into a null adapter, which
        // makes both Bluetooth flags false.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val bluetoothSupported = adapter != null &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        val bluetoothOn = adapter != null && try {
            adapter.isEnabled
        } catch (e: SecurityException) {
            false
        }
        // The arguments are positional, so their order must match the NetworkStatus constructor.
        return NetworkStatus(
            bluetoothSupported,
            bluetoothOn,
            isWifiConnected(context),
            AppPermissions.nearby.all { granted(context, it) },
            notificationsGranted(context)
        )
    }

    private fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        // Having no active network, or no capabilities for it, counts as not connected.
        val active = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(active) ?: return false
        // Ethernet is accepted alongside Wi-Fi, so a wired connection also reports true.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun notificationsGranted(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier releases count
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return granted(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
