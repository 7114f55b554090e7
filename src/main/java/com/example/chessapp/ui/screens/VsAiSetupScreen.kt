/*
 * Collects three match settings for a human-versus-AI game and hands them to the caller only when
 * the play button is pressed. Each setting lives in its own remembered state holder that survives
 * recomposition. Each chip row and the picker write to one holder, and reading its value during
 * composition redraws the selection highlight. Nothing here validates, stores or starts a game
 * itself.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassScaffold

/**
 * Pre-game configuration for a human vs AI match: opponent difficulty, the
 * human's colour, and the clock. The player starts the game explicitly via
 * the button.
 *
 * The time control is chosen inline with the compact picker.
 *
 * This only reports the chosen settings via [onStart].
 *
 * @param onBack  leave for main menu
 * @param onStart begin a local game with the chosen difficulty, colour and clock
 */
@Composable
fun VsAiSetupScreen(
    onBack: () -> Unit,
    onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit,
) {
    // These defaults are what onStart receives if the user taps play without touching any control.
    val difficulty = remember { mutableStateOf(AiDifficulty.MEDIUM) }
    val color = remember { mutableStateOf(PieceColor.WHITE) }
    val tc = remember { mutableStateOf(TimeControl.RAPID_10_0) }

    GlassScaffold(title = stringResource(R.string.vsai_title), onBack = onBack) {
        Text(
            stringResource(R.string.difficulty_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip is drawn per enum constant, in declaration order, so a new AiDifficulty
            // constant appears here automatically, but difficultyLabel's when also needs a branch
            // for it or the code will not compile.
            AiDifficulty.values().forEach { level ->
                GlassChip(
                    selected = difficulty.value == level,
                    onClick = { difficulty.value = level },
                    label = difficultyLabel(level),
                )
            }
        }

        Text(
            stringResource(R.string.your_color),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exactly one colour chip shows as selected at a time, because both chips compare
            // against the single color holder.
            GlassChip(
                selected = color.value == PieceColor.WHITE,
                onClick = { color.value = PieceColor.WHITE },
                label = stringResource(R.string.color_white),
            )
            GlassChip(
                selected = color.value == PieceColor.BLACK,
                onClick = { color.value = PieceColor.BLACK },
                label = stringResource(R.string.color_black),
            )
        }

        Text(
            stringResource(R.string.time_control_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // The picker supplies its own options, and this screen only mirrors the chosen value back
        // into tc.
        CompactTimeControlPicker(selected = tc.value,
            onSelected = { tc.value = it })

        // The lambda reads the state when tapped rather than when composed, so the latest choices
        // are sent: tapping Hard, then Black, then play calls onStart(HARD, BLACK, RAPID_10_0).
        GlassButton(
            onClick = { onStart(difficulty.value, color.value, tc.value) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(R.string.start_game),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** User-facing name of an AI difficulty, for the setup chips. */
@Composable
private fun difficultyLabel(level: AiDifficulty): String = when (level) {
    // The when has no else branch, so every AiDifficulty constant must be listed here.
    AiDifficulty.EASY -> stringResource(R.string.difficulty_easy)
    AiDifficulty.MEDIUM -> stringResource(R.string.difficulty_medium)
    AiDifficulty.HARD -> stringResource(R.string.difficulty_hard)
    AiDifficulty.EXPERT -> stringResource(R.string.difficulty_expert)
}
