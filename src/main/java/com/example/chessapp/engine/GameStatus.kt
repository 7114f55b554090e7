package com.example.chessapp.engine

/** Состояние партии; DRAW_AGREEMENT, RESIGNATION и TIMEOUT выставляет сама игра, не доска. */
enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_FIFTY_MOVES, DRAW_REPETITION,
    DRAW_INSUFFICIENT_MATERIAL, DRAW_AGREEMENT, RESIGNATION, TIMEOUT,
}
