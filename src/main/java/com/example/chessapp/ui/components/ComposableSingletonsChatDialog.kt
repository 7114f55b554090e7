package com.example.chessapp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.chessapp.R

/**
 * Contenidos composable fijos usados por [ChatDialog]: iconos y textos de sus botones y el
 * texto de ayuda del campo de entrada.
 */
internal object ComposableSingletonsChatDialogKt {

    val imageButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "🖼",
            color = Color.White,
        )
    }

    val inputHintContent: @Composable () -> Unit = {
        Text(
            stringResource(R.string.chat_input_hint),
            color = Color.White.copy(alpha = 0.5f),
        )
    }

    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "➤",
            color = Color.White,
        )
    }

    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.chat_close),
            color = Color.White,
        )
    }
}
