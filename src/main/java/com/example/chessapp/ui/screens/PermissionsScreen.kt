/*
 * Shows the state of the permissions the mesh features need, a location-sharing switch and a
 * network diagnostic report. Permission and battery status are recomputed whenever a tick counter
 * changes. A polling loop bumps that counter every two seconds and the mesh permission request
 * bumps it on its result, so grants made in system settings appear without leaving the screen. The
 * switch and the stored setting are kept equal: enabling goes through a permission request and
 * takes its result, while disabling writes false directly. The diagnostics part observes two flows
 * and can copy a combined text report to the clipboard.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.delay

import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BatteryOptimization
import com.example.chessapp.network.DisconnectReason
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.NetworkMetrics
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.chessGreen

/**
 * Top-level content lambdas give each button one stable instance instead of a new lambda on each
 * recomposition.
 */
internal val diagCopyLogLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.diag_copy_log), color = Color.White)
}

internal val permGrantLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.perm_grant), color = Color.White)
}

/**
 * Экран «Разрешения и сеть»: состояние разрешений
 * (три пункта + кнопки выдачи), переключатель «Показывать моё
 * местоположение» и текстовый отчёт о сети (последняя причина
 * обрыва + счётчики), который можно скопировать в буфер обмена.
 */
@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered once, so the switch handler and the location request callback write through the
    // same settings object.
    val settings = remember { SyncSettings(context) }

    // Serves only as a trigger: its value carries no meaning, but each change makes the two
    // remember(tick) blocks below run their checks again. For example, when a poll moves tick from
    // 3 to 4, check and isIgnoring are both called again.
    var tick by remember { mutableStateOf(0) }
    val status = remember(tick) { NetworkRequirements.check(context) }
    val batteryIgnored = remember(tick) { BatteryOptimization.isIgnoring(context) }
    // Перечитываем состояние разрешений каждые 2 секунды
    LaunchedEffect(Unit) {
        // The loop never ends by itself. It stops only when the effect leaves composition and its
        // coroutine is cancelled during the delay.
        while (true) { delay(2_000); tick++ }
    }

    // Seeded from the stored setting once. After that, every place that changes this state also
    // writes settings.shareLocation, so the two stay in step.
    var shareLocation by remember { mutableStateOf(settings.shareLocation) }

    // Its result only bumps tick, so the status rows refresh right after the dialog closes instead
    // of waiting up to two seconds for the next poll.
    val requestMeshPermissions = rememberPermissionRequester(
        permissions = AppPermissions.meshCity,
        rationaleTitle = stringResource(R.string.mesh_permission_title),
        rationaleText = stringResource(R.string.mesh_permission_text),
        onResult = { tick++ },
    )
    // Whatever the outcome, the switch state and the stored setting both take the granted value,
    // so a denial leaves the switch off.
    val requestLocationPermission = rememberPermissionRequester(
        permissions = AppPermissions.location,
        rationaleTitle = stringResource(R.string.location_permission_title),
        rationaleText = stringResource(R.string.location_permission_text),
        onResult = { granted ->
            shareLocation = granted
            settings.shareLocation = granted
        },
    )

    GlassScaffold(title = stringResource(R.string.permissions_card_title), onBack = onBack) {
        // --- Карточка: разрешения ---
        PermissionItem(
            granted = status.permissionsGranted,
            title = stringResource(R.string.perm_nearby_title),
            subtitle = stringResource(R.string.perm_nearby_text),
            onGrant = { requestMeshPermissions() },
        )
        PermissionItem(
            granted = status.notificationsGranted,
            title = stringResource(R.string.perm_notifications_title),
            subtitle = stringResource(R.string.perm_notifications_text),
            onGrant = { requestMeshPermissions() }, // общий запрос с Nearby
        )
        // This row is not a runtime permission. Its grant action opens system settings, and the
        // two-second poll later reflects any change made there.
        PermissionItem(
            granted = batteryIgnored,
            title = stringResource(R.string.perm_battery_title),
            subtitle = stringResource(R.string.perm_battery_text),
            onGrant = { BatteryOptimization.openSettings(context) },
        )

        // --- «Показывать моё местоположение» ---
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.settings_share_location),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        stringResource(R.string.settings_share_location_subtitle),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Turning the switch on never flips it directly: it stays off until the location
                // request reports a result. Turning it off needs no request and updates both
                // values at once.
                Switch(
                    checked = shareLocation,
                    onCheckedChange = { checked ->
                        if (checked) requestLocationPermission()
                        else {
                            shareLocation = false
                            settings.shareLocation = false
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = chessGreen,
                    ),
                )
            }
        }

        // --- Диагностика: последняя причина обрыва сети + текстовый отчёт в буфер обмена ---
        val lastReason by NetworkLog.lastReason.collectAsState()
        // NONE means no disconnect has been recorded, so the warning line is hidden.
        if (lastReason != DisconnectReason.NONE) {
            Text(
                stringResource(R.string.diag_last_reason, lastReason.userText),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val updated by NetworkMetrics.updated.collectAsState()
        // Rebuilt only when the updated flow emits a new value, not on every recomposition caused
        // by the tick counter.
        val metricsText = remember(updated) { NetworkMetrics.asText() }
        Text(metricsText.trim(), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)

        // The report is assembled at click time from fresh asText calls rather than from
        // metricsText. It holds both the counters and the event log under their own headings.
        GlassOutlinedButton(
            onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = buildString {
                    appendLine("=== Счётчики сети ===")
                    appendLine(NetworkMetrics.asText())
                    appendLine("=== События ===")
                    // ifBlank substitutes the placeholder both for an empty log and for one that
                    // contains only whitespace.
                    append(NetworkLog.asText().ifBlank { "журнал пуст" })
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("network report", text))
            },
            modifier = Modifier.fillMaxWidth(),
            content = diagCopyLogLabel,
        )
    }
}

@Composable
private fun PermissionItem(granted: Boolean, title: String, subtitle: String, onGrant: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The mark and its colour both follow granted: a green check when true and a red cross
            // when false.
            Text(if (granted) "✓" else "✗", color = if (granted) Color(0xFF7BE495) else Color(0xFFFF6B6B))
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        Text(subtitle, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
        // Granted rows drop the button, so onGrant can only be invoked while the item is still
        // reported as missing.
        if (!granted) {
            GlassOutlinedButton(onClick = onGrant, modifier = Modifier.fillMaxWidth(), content = permGrantLabel)
        }
    }
}
