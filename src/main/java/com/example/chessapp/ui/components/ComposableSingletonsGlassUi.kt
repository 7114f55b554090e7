package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Contenidos composable fijos usados por los componentes de GlassUi: un contenido de fila
 * vacío y el icono de volver atrás.
 */
internal object ComposableSingletonsGlassUiKt {

    val emptyRowContent: @Composable RowScope.() -> Unit = {}

    val backIconContent: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
            tint = Color.White,
        )
    }
}
