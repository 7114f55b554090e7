/*
 * Reads board display preferences once, at construction; later preference changes are not picked
 * up by an existing instance.
 */
package com.example.chessapp.settings

import android.content.Context

/** Внешний вид доски из SharedPreferences, со значениями по умолчанию. */
class BoardAppearance(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored name falls back to CLASSIC.
     */
    val theme: BoardTheme =
        BoardTheme.entries.firstOrNull { it.name == prefs.getString(KEY_THEME, null) } ?: BoardTheme.CLASSIC

    /**
     * Coordinates and image pieces both default to true.
     */
    val showCoordinates: Boolean = prefs.getBoolean(KEY_COORDINATES, true)

    val useImagePieces: Boolean = prefs.getBoolean(KEY_IMAGE_PIECES, true)

    private companion object {
        const val PREFS = "board_appearance"
        const val KEY_THEME = "theme"
        const val KEY_COORDINATES = "show_coordinates"
        const val KEY_IMAGE_PIECES = "image_pieces"
    }
}
