/*
 * The two piece colors; opposite() returns the other one.
 */
package com.example.chessapp.engine

enum class PieceColor {
    WHITE, BLACK;

    fun opposite(): PieceColor = if (this == WHITE) BLACK else WHITE
}
