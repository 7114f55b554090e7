/*
 * Defines the fixed board palettes. Each one pairs a display title with a light and a dark square
 * color.
 */
package com.example.chessapp.settings

import androidx.compose.ui.graphics.Color

/** Цветовая палитра доски. */
enum class BoardTheme(val title: String, val light: Color, val dark: Color) {
    CLASSIC("Классическая", Color(0xFFEDD6B0), Color(0xFFB88762)),
    GREEN("Зелёная", Color(0xFFEEEED2), Color(0xFF769656)),
    BLUE("Синяя", Color(0xFFDEE3E6), Color(0xFF8CA2AD)),
    GREY("Серая", Color(0xFFDCDCDC), Color(0xFF8F8F8F))
}
