/*
 * Keeps the permission prompt's two button labels as composable lambdas built once in an object,
 * so recompositions reuse the same instances; text comes from string resources when composed.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Contenidos composable fijos usados por [PermissionGate]: textos de los botones de permitir y
 * de "ahora no".
 */
internal object ComposableSingletonsPermissionGateKt {

    /**
     * The RowScope receiver fits the content slot of Material3 buttons.
     */
    val notNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.permission_not_now),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * Styled like notNowButtonContent so both buttons match.
     */
    val allowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.permission_allow),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
