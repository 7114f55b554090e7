/*
 * Builds the home screen from two values read once when it enters composition: the stored profile
 * and whether a saved game exists. Until the profile reports a chosen level, only a card leading
 * to the account screen is shown and every mode entry is skipped. After that, a one-line stats
 * summary and a column of clickable entries appear, and each entry forwards to a navigation
 * callback supplied by the caller.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold

/**
 * Kept as a top-level value so the gate button gets the same content lambda instance on every
 * recomposition rather than a new one.
 */
internal val ratingGateOpenLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rating_gate_open), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

/**
 * Главный экран: входы во все режимы, продолжение сохранённой партии и короткая статистика.
 * Пока стартовый уровень не выбран, вместо режимов стоит приглашение в аккаунт.
 */
@Composable
fun MainMenuScreen(
    onVsAi: () -> Unit,
    onLocalPlay: () -> Unit,
    onNearby: () -> Unit,
    onPuzzles: () -> Unit,
    onAccount: () -> Unit,
    onContinue: () -> Unit,
    onFriends: () -> Unit,
    onSettings: () -> Unit,
) {
    // Both reads are remembered without keys, so each happens once per entry into composition. A
    // profile or save that changes while this screen stays shown is not reflected until the screen
    // is recreated.
    val profile = remember { ProfileStore.get() }
    val hasSavedGame = remember { GameSaveStore.load() != null }
    // The home tab action does nothing because this screen is the one marked as the current HOME
    // tab.
    GlassScaffold(
        title = stringResource(R.string.app_title),
        bottomBar = { AppBottomBar(current = BottomTab.HOME, onHome = {}, onFriends = onFriends, onSettings = onSettings) },
    ) {
        if (!profile.levelChosen) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rating_gate_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.rating_gate_text), color = Color.White.copy(alpha = 0.85f))
                GlassButton(onClick = onAccount, modifier = Modifier.fillMaxWidth(), content = ratingGateOpenLabel)
            }
            // Returning from the scaffold content lambda skips the stats line and all menu
            // entries, so the account card is the only way forward until a level is chosen.
            return@GlassScaffold
        }
        // Three formatted fragments for wins, win percentage and streak are joined by " · " into a
        // single line, so three values produce two separators.
        Text(
            listOf(
                stringResource(R.string.stats_short_wins, Stats.wins()),
                stringResource(R.string.stats_short_rate, Stats.winPercent()),
                stringResource(R.string.stats_short_streak, Stats.streak()),
            ).joinToString(" · "),
            color = Color.White.copy(alpha = 0.85f),
        )
        // The continue entry appears only when loading a save returned non-null at composition
        // time.
        if (hasSavedGame) {
            MenuEntry(stringResource(R.string.continue_game_title), stringResource(R.string.continue_game_subtitle), onContinue)
        }
        MenuEntry(stringResource(R.string.mode_ai_title), stringResource(R.string.mode_ai_subtitle), onVsAi)
        MenuEntry(stringResource(R.string.quick_game_title), stringResource(R.string.quick_game_subtitle), onLocalPlay)
        MenuEntry(stringResource(R.string.mode_online_title), stringResource(R.string.mode_online_subtitle), onNearby)
        MenuEntry(stringResource(R.string.puzzles_title), stringResource(R.string.puzzles_subtitle), onPuzzles)
        // The subtitle puts the profile name and the formatted rating on one line, using the same
        // separator as the stats line.
        MenuEntry(stringResource(R.string.account_title), "${profile.name} · ${stringResource(R.string.account_elo_inline, profile.elo)}", onAccount)
    }
}

/**
 * The clickable modifier is applied to the whole card, so a tap on either the title or the
 * subtitle triggers onClick.
 */
@Composable
private fun MenuEntry(title: String, subtitle: String, onClick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
    }
}
