package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

// Label content of the start game button
internal val startGameButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.start_game),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
    )
}
