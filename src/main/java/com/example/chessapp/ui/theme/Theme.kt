package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF4F8A5B)
/** Translucent dark fill of the glass panels; white text stays readable over any background. */
val panelFill = Color(0xA61C2420)
val panelBorder = Color(0x40FFFFFF)

// Square colours of ChessBoardView (opaque: they replace the square's own colour)
val highlightMove = Color(0xFF7FB86A)
val highlightLastMove = Color(0xFFCDD26A)
val highlightHint = Color(0xFF6FA8DC)
val highlightCheck = Color(0xFFE0584C)

val uiCornerRadius = 16.dp

/** Frosted panel look: the shape clipped and filled with [panelFill]; callers add the border. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill, shape)

/** White text, outline, label and cursor for text fields on the dark panels. */
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
    focusedLabelColor = Color.White,
    unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
)

private val darkScheme = darkColorScheme(
    primary = chessGreen,
    onPrimary = Color.White,
    secondary = Color(0xFFCDD26A),
    background = Color(0xFF141A16),
    surface = Color(0xFF1C2420),
    onSurface = Color.White,
)

/** The MaterialTheme the app runs in. */
@Composable
fun ChessTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkScheme, content = content)
}
