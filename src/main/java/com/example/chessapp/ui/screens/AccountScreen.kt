/*
 * Shows the account screen, where the user edits the local profile: a banner with background and
 * avatar images picked from the device, a display name, a starting rating choice, the device key
 * fingerprint, and a button that drops the stored peer entries of every friend. Profile data lives
 * in ProfileStore, and the screen keeps a snapshot of it in Compose state. After every write the
 * screen replaces that snapshot with a fresh ProfileStore.get(), so the next recomposition shows
 * the edit. Image picks go through activity-result launchers and are saved on the IO dispatcher.
 * LevelPickerDialog reports the chosen Elo back to AccountScreen, and AvatarCircle draws either
 * the decoded avatar or a tinted default icon.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.AppBackgroundImage
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Upper bound enforced by the name field, which drops any edit that would go past it instead of
 * truncating it; pasting 25 characters into an empty field leaves the field unchanged.
 */
private const val MAX_NAME_LENGTH = 20

/**
 * Rows of the level picker, in display order; the number is the Elo passed to
 * ProfileStore.setStartingElo, so tapping the third row stores 1800.
 */
private val SKILL_LEVELS = listOf(
    SkillLevel(R.string.skill_novice, 800),
    SkillLevel(R.string.skill_amateur, 1200),
    SkillLevel(R.string.skill_pro, 1800),
    SkillLevel(R.string.skill_master, 2200),
)

/**
 * The onBack callback is handed to the scaffold as its back action; every other effect of this
 * screen goes through ProfileStore, the clipboard or KnownPeers.
 */
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder is kept separately from the delegated profile below because the IO callbacks need
    // the holder object itself to write into.
    val profileState = remember { mutableStateOf(ProfileStore.get()) }
    var profile by profileState
    // Seeded from the profile only on first composition, because remember has no key; later
    // profile changes do not overwrite what the user is typing.
    var nameText by remember { mutableStateOf(profile.name) }
    var showLevelPicker by remember { mutableStateOf(false) }

    // The IO work is handed the state holder itself, so the re-read profile it stores is the one
    // the screen shows.
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { saveBackgroundImage(context, uri, profileState) }
    }
    // Tapping the avatar opens this picker, and tapping the banner elsewhere opens the background
    // picker; both are filtered to image MIME types.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { saveAvatarImage(context, uri, profileState) }
    }

    GlassScaffold(stringResource(R.string.account_title), onBack) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { bgPicker.launch("image/*") },
        ) {
            // Keyed on the stored string, so decoding runs again only when the background changes,
            // not on every recomposition.
            val customBg = remember(profile.backgroundBase64) { profile.backgroundBase64?.let { decodeChatImage(it) } }
            if (customBg != null) {
                Image(
                    bitmap = customBg.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                AppBackgroundImage(Modifier.fillMaxWidth().height(140.dp))
            }
            // A dark layer over the picture keeps the white name and rating text readable on
            // bright images.
            Box(Modifier.fillMaxWidth().height(140.dp).background(Color.Black.copy(alpha = 0.35f)))
            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp, 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Its clickable sits inside the banner's clickable, so a tap on the avatar is
                // handled here and does not also open the background picker.
                AvatarCircle(
                    base64 = profile.avatarBase64,
                    size = 72.dp,
                    modifier = Modifier.clickable { avatarPicker.launch("image/*") },
                )
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(profile.name, style = MaterialTheme.typography.titleLarge, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        stringResource(R.string.account_elo_inline, profile.elo),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.75f),
                    )
                }
            }
        }
        Text(
            stringResource(R.string.account_tap_hint),
            style = MaterialTheme.typography.bodySmall,
            color = Color.White.copy(alpha = 0.55f),
        )

        // The button shows only while at least one custom image is stored; it clears both the
        // avatar and the background, then rereads the profile so the banner matches what the store
        // now holds.
        if (profile.avatarBase64 != null || profile.backgroundBase64 != null) {
            GlassOutlinedButton(
                onClick = {
                    ProfileStore.resetAvatarToDefault()
                    ProfileStore.setBackground(null)
                    profile = ProfileStore.get()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.account_reset_avatar))
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_name), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = nameText,
                    onValueChange = { if (it.length <= MAX_NAME_LENGTH) nameText = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    supportingText = { Text("${nameText.length}/$MAX_NAME_LENGTH", style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.5f)) },
                    colors = whiteOutlinedTextFieldColors(),
                )
                // Saving is enabled only for a non-blank name that differs from the stored one; "
                // " or the unchanged name leave the button disabled. Leading and trailing spaces
                // are saved as typed.
                val changed = nameText.isNotBlank() && nameText != profile.name
                GlassOutlinedButton(
                    onClick = {
                        ProfileStore.setName(nameText)
                        profile = ProfileStore.get()
                    },
                    enabled = changed,
                ) {
                    // The checkmark is dimmed along with the disabled button.
                    Text("✓", color = if (changed) Color.White else Color.White.copy(alpha = 0.4f))
                }
            }
        }

        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_elo), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
            Text(
                stringResource(R.string.account_elo_hint),
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.6f),
            )
            // The level button is shown only while profile.levelChosen is false; once it is true,
            // the rating can no longer be changed from this screen.
            if (!profile.levelChosen) {
                Spacer(Modifier.height(8.dp))
                GlassOutlinedButton(
                    onClick = { showLevelPicker = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.account_choose_level))
                }
            }
        }

        // Computed once per visit to the screen, because remember has no key; when it is null, the
        // whole fingerprint card is left out.
        val fingerprint = remember { DeviceKeys.publicKeyFingerprint(context) }
        if (fingerprint != null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.account_fingerprint), style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f))
                Text(fingerprint, style = MaterialTheme.typography.bodyLarge, color = Color.White)
                Spacer(Modifier.height(6.dp))
                GlassOutlinedButton(
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("fingerprint", fingerprint))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.account_copy_fingerprint))
                }
            }
        }

        // There is no confirmation step: a single tap walks the friend list as it stands at that
        // moment, on the main thread.
        GlassOutlinedButton(
            onClick = {
                // Forget the known-peer entry of every friend
                for (f in FriendsStore.list()) KnownPeers(context).forget(f.userId)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.account_forget_keys))
        }
    }

    // The dialog is drawn outside the scaffold content. Choosing a level stores it, rereads the
    // profile and then closes the dialog. Dismissing it closes the dialog without any change.
    if (showLevelPicker) {
        LevelPickerDialog(
            onChoose = {
                ProfileStore.setStartingElo(it)
                profile = ProfileStore.get()
                showLevelPicker = false
            },
            onDismiss = { showLevelPicker = false },
        )
    }
}

/**
 * Lists one tappable row per SKILL_LEVELS entry and passes that row's Elo to onChoose. The dialog
 * does not close itself; the caller hides it by clearing its own flag.
 */
@Composable
private fun LevelPickerDialog(onChoose: (Int) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // The dialog takes 90% of the available width. It uses the same glass surface and border
        // as the app's panels.
        Column(
            Modifier
                .fillMaxWidth(0.9f)
                .glass(RoundedCornerShape(uiCornerRadius))
                .border(1.dp, panelBorder, RoundedCornerShape(uiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.account_level_dialog_title), style = MaterialTheme.typography.titleLarge, color = Color.White)
            SKILL_LEVELS.forEach { lvl ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .glass(RoundedCornerShape(uiCornerRadius))
                        .clickable { onChoose(lvl.elo) }
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(stringResource(lvl.labelRes), style = MaterialTheme.typography.titleMedium, color = Color.White)
                    // The tilde marks the number as the typical rating for that level.
                    Text("~${lvl.elo}", style = MaterialTheme.typography.titleMedium, color = Color.White.copy(alpha = 0.7f))
                }
            }
        }
    }
}

/**
 * Draws a circular avatar of the given size over a green backdrop with a border. A decoded image
 * is cropped to fill the circle. Without one, the default drawable is tinted white at 55% of the
 * size; for example, a 72.dp circle gets a 39.6.dp icon.
 */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the string so the image is decoded again only when the avatar data changes.
    val bmp = remember(base64) { base64?.let { decodeChatImage(it) } }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(chessGreen.copy(alpha = 0.6f))
            .border(2.dp, panelBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.ic_default_avatar),
                contentDescription = null,
                modifier = Modifier.size(size * 0.55f),
                colorFilter = ColorFilter.tint(Color.White),
            )
        }
    }
}
