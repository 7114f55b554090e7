/*
 * Shows a setup screen where the player picks Bluetooth or LAN, a time control and an opponent
 * device, then hosts or joins a game. All choices live in remembered Compose state. Two effects,
 * keyed on the transport tab and the permission result, start discovery on the given transports
 * and stop it when their keys change or the screen leaves composition. The device lists they fill
 * feed the derived selectedDeviceId and canConnect values, which enable the two buttons. The
 * buttons hand the chosen transport, time control and device id to the caller's callbacks.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanPeer
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NearbyPlayer
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.network.TransportType
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

@Composable
fun ConnectionScreen(
    bleTransport: BleTransport,
    lanTransport: LanTransport,
    onStartHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Neither remember has keys, so settings and the requirements snapshot are created once when
    // the screen enters composition and are not re-read on recomposition.
    val settings = remember { SyncSettings(context) }
    val requirements = remember { NetworkRequirements.check(context) }

    var transportType by remember { mutableStateOf(TransportType.BLUETOOTH) }
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    // Each transport keeps its own selection, so switching tabs and back keeps the earlier pick on
    // each tab.
    var bluetoothSelected by remember { mutableStateOf<String?>(null) }
    var lanSelected by remember { mutableStateOf<String?>(null) }
    var lanManualInput by remember { mutableStateOf("") }
    var nearbyPlayers by remember { mutableStateOf<List<NearbyPlayer>>(emptyList()) }
    var lanPeers by remember { mutableStateOf<List<LanPeer>>(emptyList()) }
    // Starts false, so BLE scanning and the Bluetooth buttons stay off until the requester's
    // onResult reports a grant.
    var bluetoothPermissionGranted by remember { mutableStateOf(false) }

    // Uses only the one-time requirements snapshot, so it changes when the tab changes, not when
    // radios are toggled while the screen is open.
    val transportAvailable = when (transportType) {
        TransportType.BLUETOOTH ->
            requirements.bluetoothSupported && requirements.bluetoothOn
        TransportType.LAN ->
            requirements.wifiConnected
    }

    // onResult writes into bluetoothPermissionGranted, which is a key of the BLE discovery effect,
    // so a grant restarts that effect and begins scanning.
    val requestBtPermission = rememberPermissionRequester(
        permissions = AppPermissions.nearby,
        rationaleTitle = stringResource(R.string.bt_permission_title),
        rationaleText = stringResource(R.string.bt_permission_text),
        onResult = { granted -> bluetoothPermissionGranted = granted }
    )

    // Runs on first composition, because Bluetooth is the default tab, and again each time the
    // user switches back to Bluetooth.
    LaunchedEffect(transportType) {
        if (transportType == TransportType.BLUETOOTH) {
            requestBtPermission()
        }
    }

    // BLE scanning: only while screen is open on Nearby tab with permission
    DisposableEffect(transportType, bluetoothPermissionGranted) {
        // settings.discoveryEnabled is read here but is not an effect key, so a change to it does
        // not restart the effect.
        if (transportType == TransportType.BLUETOOTH && bluetoothPermissionGranted && settings.discoveryEnabled) {
            bleTransport.discoverNearby { nearbyPlayers = it }
        }
        // onDispose runs whenever a key changes or the screen leaves composition. It calls
        // stopDiscovery even when discovery was never started.
        onDispose { bleTransport.stopDiscovery() }
    }

    // LAN discovery: only while screen is open on LAN tab
    DisposableEffect(transportType) {
        // Needs no permission check. It restarts only when transportType changes, so leaving the
        // LAN tab stops peer discovery.
        if (transportType == TransportType.LAN && settings.discoveryEnabled) {
            lanTransport.discoverPeers { lanPeers = it }
        }
        onDispose { lanTransport.stopDiscovery() }
    }

    // The picked LAN peer wins over typed text. Picking a peer clears the text, and typing
    // non-blank text clears the pick, so at most one is set. For example, with no peer picked and
    // the input " host1 ", the value is "host1". A blank input gives null.
    val selectedDeviceId = when (transportType) {
        TransportType.BLUETOOTH -> bluetoothSelected
        TransportType.LAN -> lanSelected
            ?: lanManualInput.trim().takeIf { it.isNotBlank() }
    }

    // Only checks permission and transport availability. A selected device is additionally
    // required only by the join button.
    val canConnect = when {
        transportType == TransportType.BLUETOOTH && !bluetoothPermissionGranted -> false
        !transportAvailable -> false
        else -> true
    }

    GlassScaffold(
        title = stringResource(R.string.nearby_title),
        onBack = onBack
    ) {
        Text(
            stringResource(R.string.connection_method),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                selected = transportType == TransportType.BLUETOOTH,
                onClick = { transportType = TransportType.BLUETOOTH },
                label = stringResource(R.string.nearby_label)
            )
            GlassChip(
                selected = transportType == TransportType.LAN,
                onClick = { transportType = TransportType.LAN },
                label = stringResource(R.string.lan_label)
            )
        }
        if (transportType == TransportType.BLUETOOTH) {
            Text(
                stringResource(R.string.bluetooth_hint),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                stringResource(R.string.lan_hint),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text(
            stringResource(R.string.time_control_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )
        CompactTimeControlPicker(
            selected = timeControl,
            onSelected = { timeControl = it }
        )

        Text(
            stringResource(R.string.devices_nearby),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )

        // Refresh empties the list and calls discovery directly, without the permission or
        // discoveryEnabled checks the effects apply. The effects' onDispose still stops it on a
        // tab change or exit.
        GlassOutlinedButton(
            onClick = {
                if (transportType == TransportType.BLUETOOTH) {
                    nearbyPlayers = emptyList()
                    bleTransport.discoverNearby { nearbyPlayers = it }
                } else {
                    lanPeers = emptyList()
                    lanTransport.discoverPeers { lanPeers = it }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.refresh_devices))
        }

        // Shown for whichever tab is active, based on the same transportAvailable value that
        // disables the buttons.
        if (!transportAvailable) {
            Text(
                stringResource(R.string.requirements_blocked),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }

        when (transportType) {
            TransportType.BLUETOOTH -> {
                // The permission prompt takes priority, so no device list is shown until access is
                // granted.
                if (!bluetoothPermissionGranted) {
                    Text(
                        stringResource(R.string.need_permission_hint),
                        color = Color.White.copy(alpha = 0.75f)
                    )
                    GlassOutlinedButton(
                        onClick = { requestBtPermission() },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.grant_access))
                    }
                } else if (nearbyPlayers.isEmpty()) {
                    // The same empty list means either "still searching" or "discovery off",
                    // depending on the setting.
                    Text(
                        if (settings.discoveryEnabled) stringResource(R.string.searching_devices)
                        else stringResource(R.string.discovery_disabled_hint),
                        color = Color.White.copy(alpha = 0.75f)
                    )
                } else {
                    Column(horizontalAlignment = Alignment.Start) {
                        nearbyPlayers.forEach { player ->
                            val selected = bluetoothSelected == player.address
                            DeviceRow(
                                name = player.name,
                                selected = selected,
                                onClick = { bluetoothSelected = player.address }
                            )
                        }
                    }
                }
            }
            TransportType.LAN -> {
                // Unlike Bluetooth, this message does not depend on discoveryEnabled, so it reads
                // as searching even when discovery is off.
                if (lanPeers.isEmpty()) {
                    Text(
                        stringResource(R.string.searching_devices),
                        color = Color.White.copy(alpha = 0.75f)
                    )
                } else {
                    Column(horizontalAlignment = Alignment.Start) {
                        lanPeers.forEach { peer ->
                            val selected = lanSelected == peer.id
                            DeviceRow(
                                name = "${peer.name} (${peer.host})",
                                selected = selected,
                                onClick = {
                                    lanSelected = peer.id
                                    lanManualInput = ""
                                }
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.lan_manual_hint),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = lanManualInput,
                    onValueChange = {
                        lanManualInput = it
                        if (it.isNotBlank()) lanSelected = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.lan_manual_hint)) },
                    colors = whiteOutlinedTextFieldColors()
                )
            }
        }

        // Hosting needs no selected device, so only canConnect gates it.
        GlassButton(
            onClick = { onStartHost(transportType, timeControl) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConnect
        ) {
            Text(stringResource(R.string.create_game_wait))
        }
        GlassButton(
            onClick = { onJoin(transportType, timeControl, selectedDeviceId!!) },
            modifier = Modifier.fillMaxWidth(),
            enabled = canConnect && selectedDeviceId != null
        ) {
            Text(stringResource(R.string.join_game))
        }
    }
}

/**
 * Draws one discovered device as a full-width tappable card. The whole card is the click target,
 * and a check-mark prefix marks the current selection.
 */
@Composable
private fun DeviceRow(name: String, selected: Boolean, onClick: () -> Unit) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick)
    ) {
        Text(
            text = (if (selected) "✓ " else "") + name,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
