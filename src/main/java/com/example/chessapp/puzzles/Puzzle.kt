package com.example.chessapp.puzzles

/**
 * Тактическая задача: позиция [fen] и её решение [solutionUci].
 */
data class Puzzle(
    val id: Int,
    val title: String,
    val fen: String,
    /** Ходы решения в нотации UCI. */
    val solutionUci: List<String>,
    val rating: Int,
    val themes: List<String> = emptyList(),
)
