/*
 * Wraps Android runtime-permission requests behind an in-app rationale dialog for Compose callers.
 * rememberPermissionRequester holds a showRationale flag and an activity-result launcher. The
 * function it returns first checks every permission through ContextCompat, and only when one is
 * missing does it set the flag so the private PermissionGate dialog appears on the next
 * composition. "Allow" hides the dialog and launches the system request, whose callback checks the
 * permissions again. "Not now", or dismissing the dialog, hides it and answers false, so each path
 * ends in one call to the current onResult.
 */
package com.example.chessapp.ui.components

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/**
 * Returns the function that asks for [permissions]: when all are held it answers true at once;
 * otherwise it shows the rationale dialog, and "allow" asks the system. [onResult] gets whether
 * every permission is granted afterwards ("not now" answers false).
 */
@Composable
fun rememberPermissionRequester(
    permissions: List<String>,
    rationaleTitle: String,
    rationaleText: String,
    onResult: (Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Read through a delegated State, so a call made after a recomposition reaches the newest
    // onResult rather than the one captured when the launcher was first remembered.
    val answer by rememberUpdatedState(onResult)
    var showRationale by remember { mutableStateOf(false) }
    // Re-evaluated on every call rather than cached, because grants can change while the system
    // dialog or the settings screen is open. With an empty list, all returns true, so the
    // requester answers true at once.
    val allGranted = {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
    // The result map delivered by the contract is not read; the answer is derived again from
    // allGranted, so it reflects every permission in the list, not only those the system reported.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        answer(allGranted())
    }
    if (showRationale) {
        // Both buttons clear the flag before doing anything else, so the dialog leaves on the next
        // recomposition whichever path is taken. "Allow" then hands the whole list to the system
        // as an array.
        PermissionGate(
            title = rationaleTitle,
            text = rationaleText,
            onAllow = {
                showRationale = false
                launcher.launch(permissions.toTypedArray())
            },
            onNotNow = {
                showRationale = false
                answer(false)
            },
        )
    }
    // The returned lambda is rebuilt on each recomposition. When everything is already granted it
    // skips the dialog and answers true synchronously, inside the caller's click.
    return { if (allGranted()) answer(true) else { showRationale = true } }
}

/** The rationale dialog shown before the system permission request. */
@Composable
private fun PermissionGate(title: String, text: String, onAllow: () -> Unit, onNotNow: () -> Unit) {
    // Back press and outside taps go through onNotNow, so dismissing hides the dialog and answers
    // false, the same as the button.
    Dialog(onDismissRequest = onNotNow) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // glass clips to the shape and fills it, border draws the thin outline, and padding comes
        // last so the content sits inside the outline.
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(text, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Not now" comes first and uses the outlined style; "allow" is the filled button
                // to its right.
                GlassOutlinedButton(onClick = onNotNow, content = ComposableSingletonsPermissionGateKt.notNowButtonContent)
                GlassButton(onClick = onAllow, content = ComposableSingletonsPermissionGateKt.allowButtonContent)
            }
        }
    }
}
