package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Unlike the main menu label, this uses the default text style, so it inherits the surrounding
 * button's typography.
 */
internal val diagCopyLogLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.diag_copy_log), color = Color.White)
}

/**
 * The text is fixed white and resolved from resources at composition, so it follows the device
 * locale.
 */
internal val permGrantLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.perm_grant), color = Color.White)
}
