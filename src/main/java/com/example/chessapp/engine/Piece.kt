/*
 * Pairs a piece type with its color as a plain value.
 */
package com.example.chessapp.engine

data class Piece(val type: PieceType, val color: PieceColor)
