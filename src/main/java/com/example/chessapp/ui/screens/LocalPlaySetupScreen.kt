/*
 * Lets players sharing one device pick a board orientation and a time control before a local game.
 * Both choices live in state remembered inside this composable. The chips and the picker write to
 * that state, and the start button passes the current pair to onStart. Nothing is reported until
 * that button is pressed, and onBack leaves without passing on the selection.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassScaffold

@Composable
fun LocalPlaySetupScreen(
    onBack: () -> Unit,
    onStart: (TimeControl, PieceColor) -> Unit,
) {
    // White is preselected; plain remember keeps the choice across recompositions but not across
    // configuration changes or leaving composition.
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    // Stays at TimeControl.NO_LIMIT until the picker reports another choice through onSelected.
    var tc by remember { mutableStateOf(TimeControl.NO_LIMIT) }

    GlassScaffold(
        title = stringResource(R.string.vsplayer_same_device),
        onBack = onBack,
    ) {
        Text(
            stringResource(R.string.local_play_board_orientation),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both chips derive selected from the same color state, so exactly one is highlighted
            // and a tap moves the highlight.
            GlassChip(
                selected = color == PieceColor.WHITE,
                onClick = { color = PieceColor.WHITE },
                label = stringResource(R.string.color_white),
            )
            GlassChip(
                selected = color == PieceColor.BLACK,
                onClick = { color = PieceColor.BLACK },
                label = stringResource(R.string.color_black),
            )
        }
        Text(
            stringResource(R.string.time_control_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        CompactTimeControlPicker(
            selected = tc,
            onSelected = { tc = it },
        )
        // The lambda reads tc and color when clicked, so the latest selections are passed rather
        // than the initial ones.
        GlassButton(
            onClick = { onStart(tc, color) },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.start_game)) },
        )
    }
}

// Label content of the start game button
internal val startGameButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.start_game),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
    )
}
