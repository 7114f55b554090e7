package com.example.chessapp.ai

/**
 * Уровень сложности ИИ: максимальная глубина поиска и лимит времени
 * на один ход в миллисекундах.
 */
enum class AiDifficulty(val maxDepth: Int, val timeBudgetMs: Long) {
    EASY(3, 500),
    MEDIUM(4, 1200),
    HARD(5, 2500),
    EXPERT(7, 4500),
}
