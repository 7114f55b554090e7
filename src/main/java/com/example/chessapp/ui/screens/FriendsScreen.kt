/*
 * Renders the friends tab, which has a nearby-players section built from the mesh registry and the
 * stored friends list with presence for each friend. Tapping a friend opens a detail dialog. The
 * integer state `tick` acts as a refresh key: a loop increments it every 10 seconds, and the
 * battery check, the last known location and each friend's presence are recomputed only when it
 * changes. The refresh button restarts the mesh service, prunes stale registry entries and bumps
 * `tick`, with a busy flag stopping runs from overlapping. While battery optimization is not
 * ignored, the content area shows only a gate asking the user to change that setting.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.network.BatteryOptimization
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onJoinGame: (address: String, viaBluetooth: Boolean) -> Unit,
    onHomeClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // Remembered without keys, so the store is read only when this screen first enters
    // composition; friends added elsewhere while it stays on screen do not appear until it is
    // composed anew.
    val entries = remember { FriendsStore.list() }
    // The friend whose dialog is open; it is set by a row click and cleared by the dialog's
    // dismiss callback.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    val context = LocalContext.current
    // One tracker is kept for the life of this composition, so presence lookups on each tick reuse
    // it.
    val tracker = remember { PresenceTracker(context) }
    // Counter used only as a remember key; each increment invalidates the blocks keyed on it here,
    // in the battery check, the location read and every friend's presence.
    var tick by remember { mutableStateOf(0) }
    // True while a refresh coroutine runs; both the bottom-bar button and the top of the content
    // show a spinner while it is set.
    var refreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Re-queried on every tick, so after the user changes the setting the gate clears within 10
    // seconds, or at once through the recheck button.
    val batteryOk = remember(tick) { BatteryOptimization.isIgnoring(context) }
    // Collected flows recompose the screen on their own whenever the registry changes,
    // independently of `tick`.
    val peers by MeshRegistry.peers.collectAsState()
    val meshOn by MeshRegistry.running.collectAsState()
    // May be null when no location is known, and then no distance lines are shown.
    val myPos = remember(tick) { LocationProvider.lastKnown(context) }

    // Keyed on Unit, so it starts once and loops until the screen leaves composition; cancellation
    // interrupts the delay and ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            tick++
        }
    }

    GlassScaffold(
        title = "",
        topBar = null,
        bottomBar = {
            Column {
                // Centered row above the tab bar that holds the circular refresh button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.16f))
                            .clickable {
                                // The busy state is passed as getter and setter lambdas so the
                                // non-composable helper can read and write it; the trailing lambda
                                // is how it bumps `tick`.
                                triggerRefresh(scope, context, { refreshing }, { refreshing = it }) { tick++ }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (refreshing) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White
                            )
                        } else {
                            Text(
                                text = "⟳",
                                color = Color.White,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                }
                // The friends callback is empty because this tab is already the current one.
                AppBottomBar(
                    current = BottomTab.FRIENDS,
                    onHome = onHomeClick,
                    onFriends = {},
                    onSettings = onSettingsClick
                )
            }
        }
    ) {
        // While battery optimization is not ignored, the gate is shown instead of the mesh and
        // friends sections.
        if (!batteryOk) {
            Text(
                stringResource(R.string.battery_gate_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                stringResource(R.string.battery_gate_text),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium
            )
            GlassButton(
                onClick = { BatteryOptimization.openSettings(context) },
                modifier = Modifier.fillMaxWidth(),
                content = { Text(stringResource(R.string.battery_gate_open)) }
            )
            // Incrementing `tick` recomputes `batteryOk` right away instead of waiting up to 10
            // seconds for the timer.
            GlassOutlinedButton(
                onClick = { tick++ },
                modifier = Modifier.fillMaxWidth(),
                content = { Text(stringResource(R.string.battery_gate_recheck)) }
            )
            // Leaves only the content lambda, so nothing below is composed while the gate shows;
            // the bottom bar is a separate slot and still appears.
            return@GlassScaffold
        }

        if (refreshing) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White
                )
            }
        }

        Text(
            stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium
        )

        // Three cases: the mesh is off, the mesh is on but neither a live peer nor a fresh
        // announcement exists, or there is something to list.
        if (!meshOn) {
            Text(
                stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        } else if (peers.isEmpty() && MeshRegistry.freshAnnouncements().isEmpty()) {
            Text(
                stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Called rather than collected, so the announcements are re-read whenever this content
            // recomposes, for example after a peer change or a tick.
            val announcements = MeshRegistry.freshAnnouncements()
            // Peers whose userId is in this set already have an announcement card and are
            // skipped in the peer-only list below, so each user appears at most once.
            val seen = announcements.map { it.userId }.toSet()

            // Each announcement is matched to a stored friend for the avatar and to a live peer
            // for the transport label and the join action; either match may be missing.
            announcements.forEach { ann ->
                val friend = entries.find { it.userId == ann.userId }
                // The first peer bound to the announcing user, or null when no direct link to that
                // user exists.
                val peer = peers.find { peerUserId(it) == ann.userId }
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarCircle(base64 = friend?.avatarBase64, size = 40.dp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                ann.name,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                stringResource(
                                    when {
                                        // No live peer means the announcement arrived without a
                                        // direct link, so it is labelled as relayed and drawn in
                                        // amber rather than green.
                                        peer == null -> R.string.mesh_via_relay
                                        peer.source == MeshSource.BLUETOOTH -> R.string.mesh_via_bluetooth
                                        else -> R.string.mesh_via_wifi
                                    }
                                ),
                                color = if (peer == null) Color(0xFFFFC46B) else Color(0xFF7BE495),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                stringResource(R.string.mesh_player_elo, ann.elo),
                                color = Color.White.copy(alpha = 0.65f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Copying the nullable coordinates into locals lets the null checks
                            // below smart-cast them to non-null values.
                            val rLat = ann.latitude
                            val rLon = ann.longitude
                            // A distance is computed only when the local position and both remote
                            // coordinates are known; any missing value yields null and hides the
                            // line.
                            val dist = if (myPos != null && rLat != null && rLon != null) {
                                LocationProvider.distanceMeters(
                                    myPos.latitude, myPos.longitude, rLat, rLon
                                )
                            } else null
                            if (dist != null) {
                                Text(
                                    stringResource(
                                        R.string.mesh_player_distance,
                                        LocationProvider.formatDistance(dist)
                                    ),
                                    color = Color.White.copy(alpha = 0.65f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // Joining needs both the hosting flag and a direct peer, because the
                        // address and the Bluetooth flag come from the peer; a host seen only
                        // through relay gets no button.
                        if (ann.hostingGame && peer != null) {
                            GlassOutlinedButton(
                                onClick = {
                                    onJoinGame(
                                        peer.address,
                                        peer.source == MeshSource.BLUETOOTH
                                    )
                                },
                                content = { Text(stringResource(R.string.mesh_join_game)) }
                            )
                        }
                    }
                }
            }

            // Example: with announcements from users a and b and live peers bound to b and c, b
            // already has a card above, so only c gets a peer-only card here.
            peers.filter { peerUserId(it) !in seen }.forEach { peer ->
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // These peers are not looked up in the stored friends, so the avatar falls
                        // back to the empty one.
                        AvatarCircle(base64 = null, size = 40.dp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                peer.name,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                stringResource(
                                    if (peer.source == MeshSource.BLUETOOTH) {
                                        R.string.mesh_via_bluetooth
                                    } else {
                                        R.string.mesh_via_wifi
                                    }
                                ),
                                color = Color(0xFF7BE495),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                stringResource(R.string.mesh_unknown_player),
                                color = Color.White.copy(alpha = 0.55f),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }

        // The empty-state texts replace the list only when the store returned no friends; the
        // nearby section above is unaffected.
        if (entries.isEmpty()) {
            Text(
                stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            // Presence is remembered per friend, keyed by userId and `tick`, so the tracker is
            // queried once per friend per tick rather than on every recomposition, and a different
            // friend at the same list position still gets a fresh lookup.
            entries.forEach { entry ->
                val presence = remember(entry.userId, tick) {
                    tracker.presenceOf(entry.userId)
                }
                FriendRow(
                    entry = entry,
                    presence = presence,
                    onClick = { selected = entry }
                )
            }
        }
    }

    // The dialog sits outside the scaffold and is shown for as long as `selected` is non-null.
    selected?.let { entry ->
        FriendDetailDialog(entry, onDismiss = { selected = null })
    }
}

/**
 * The userId bound to the peer; it can be null, and a null never equals an announcement's
 * userId.
 */
private fun peerUserId(peer: MeshPeer): String? = peer.userId

/**
 * Runs one refresh at a time: it marks the screen busy, restarts the mesh service, prunes stale
 * registry entries, then bumps `tick` so the battery, location and presence values are recomputed.
 * The busy flag is cleared 1.2 seconds after the bump.
 */
private fun triggerRefresh(
    scope: CoroutineScope,
    context: Context,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    bumpTick: () -> Unit
) {
    // A tap while a refresh is still running does nothing, so repeated taps cannot start parallel
    // restarts.
    if (isBusy()) return
    setBusy(true)
    scope.launch {
        MeshService.restart(context)
        MeshRegistry.pruneStale()
        bumpTick()
        // Keeps the spinner and the busy flag in place for at least 1.2 seconds after the tick
        // bump, which also spaces out repeated refreshes.
        delay(1_200)
        setBusy(false)
    }
}

/**
 * One clickable glass row per stored friend, showing the avatar, the name, the Elo rating with the
 * last-played date, and a presence line whose label and colour follow the presence state.
 */
@Composable
private fun FriendRow(
    entry: FriendEntry,
    presence: Presence,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarCircle(base64 = entry.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                entry.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                stringResource(R.string.friends_elo_and_date, entry.elo, formatDate(entry.lastPlayedMs)),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall
            )
            // ONLINE and RECENT use fixed labels; only OFFLINE adds the tracker's formatted
            // last-seen time.
            Text(
                text = when (presence.state) {
                    PresenceState.ONLINE ->
                        "🟢 В сети"
                    PresenceState.RECENT ->
                        "🟡 Недавно был в сети"
                    PresenceState.OFFLINE ->
                        "⚪ Последняя активность: ${PresenceTracker.formatLastSeen(presence.lastSeenAt)}"
                },
                color = when (presence.state) {
                    PresenceState.ONLINE -> Color(0xFF7BE495)
                    PresenceState.RECENT -> Color(0xFFFFD98F)
                    PresenceState.OFFLINE -> Color.White.copy(alpha = 0.5f)
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Modal card for one friend: a 120 dp header with the background image or a plain fill, a dark
 * overlay and the centered avatar, followed by the name, the Elo rating and the last-played date.
 */
@Composable
private fun FriendDetailDialog(entry: FriendEntry, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape)
        ) {
            // Header: background image (or plain fill) with a dark overlay and the avatar centered.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Decoded only when the base64 text changes rather than on every recomposition; a
                // null string or a null decode result falls back to the plain fill.
                val bgBitmap = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (bgBitmap != null) {
                    Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill)
                    )
                }
                // Box children stack in order, so this overlay darkens the image or fill drawn
                // before it, and the avatar drawn after it stays undimmed.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f))
                )
                AvatarCircle(
                    base64 = entry.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    entry.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    stringResource(R.string.friends_elo_value, entry.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    stringResource(R.string.friends_last_played, formatDate(entry.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Zero or negative millis mean no game is recorded and give a dash; any other value is formatted
 * as a short date in the default locale, so 0 gives "—".
 */
private fun formatDate(millis: Long): String {
    return if (millis <= 0) "—"
    else java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
        .format(java.util.Date(millis))
}
