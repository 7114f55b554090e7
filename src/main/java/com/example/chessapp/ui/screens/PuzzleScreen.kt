package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * The titleMedium style is shared with restart and next, so these primary actions render at one
 * size.
 */
internal val puzzleStartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_start), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val puzzleRestartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_restart), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val puzzleNextLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_next), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

/**
 * The default style makes hint and solution smaller than the primary puzzle actions.
 */
internal val puzzleHintLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_hint), color = Color.White)
}

/**
 * Fixed white text; it needs a dark container.
 */
internal val puzzleShowSolutionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_show_solution), color = Color.White)
}
