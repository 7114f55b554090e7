package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Button-content lambda for a Row scope; the text is always white, so the button background must
 * contrast with white for the label to stay readable.
 */
internal val ratingGateOpenLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.rating_gate_open), color = Color.White, style = MaterialTheme.typography.titleMedium)
}
