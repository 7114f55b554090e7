/*
 * Holds a FEN position with the player's side, difficulty name and clock settings.
 */
package com.example.chessapp.data

data class SavedGame(
    val fen: String,
    val myColorWhite: Boolean,
    val difficultyName: String,
    val initialSeconds: Int,
    val incrementSeconds: Int
)
