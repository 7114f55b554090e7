/*
 * Picks the computer's move by running negamax again for each depth from 1 up to the difficulty's
 * maximum, with the previous depth's best move tried first at the root. A Search instance carries
 * the deadline and the root's best move across these passes. Every node checks the clock and, once
 * the deadline has passed, throws the shared OutOfTime exception to unwind the whole recursion.
 * Leaves go through a capture-only quiescence search before evaluate scores them for the side to
 * move.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import kotlin.math.abs

/**
 * Поиск хода: итеративное углубление alpha-beta (negamax) до [AiDifficulty.maxDepth] с
 * форсированными взятиями на листьях; оценка — материал плюс простые позиционные бонусы.
 * Время проверяется в каждом узле; по истечении бюджета берётся лучший найденный ход.
 */
object ChessAI {
    /**
     * Mate scores are MATE minus the ply where mate happens, so a mate at ply 3 scores 99_997 for
     * the winner and shorter mates rank higher.
     */
    private const val MATE = 100_000
    private const val INF = 1_000_000
    /**
     * Indexed by PieceType ordinal (pawn, knight, bishop, rook, queen, king); the king counts as
     * zero material.
     */
    private val VALUE = intArrayOf(100, 320, 330, 500, 900, 0)

    /**
     * One shared instance whose fillInStackTrace returns itself, so throwing it out of deep
     * recursion records no stack trace.
     */
    private object OutOfTime : RuntimeException() {
        override fun fillInStackTrace(): Throwable = this
    }

    /** A legal move for the side to move, or null when it has none. */
    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        if (board.legalMoves().isEmpty()) return null
        // The deadline is in nanoseconds: a 500 ms budget adds 500_000_000 to the current
        // nanoTime.
        val search = Search(System.nanoTime() + difficulty.timeBudgetMs * 1_000_000)
        // This is the fallback if even depth 1 runs out of time: the top move by capture and
        // promotion ordering.
        var best = ordered(board, board.legalMoves(), null).first()
        for (depth in 1..difficulty.maxDepth) {
            search.rootBest = null
            try {
                val score = search.negamax(board, depth, -INF, INF, 0, best)
                best = search.rootBest ?: best
                if (abs(score) >= MATE - 1000) break // мат найден — глубже искать незачем
            } catch (e: OutOfTime) {
                // Первым считался прежний лучший ход, поэтому найденный здесь лучший не хуже него.
                return search.rootBest ?: best
            }
        }
        return best
    }

    private class Search(val deadline: Long) {
        var rootBest: Move? = null

        fun negamax(b: Board, depth: Int, alpha0: Int, beta: Int, ply: Int, hint: Move? = null): Int {
            if (System.nanoTime() > deadline) throw OutOfTime
            val moves = b.legalMoves()
            if (moves.isEmpty()) return if (b.isInCheck()) -MATE + ply else 0
            // Skipped at the root so the search there always assigns a move; below the root, a
            // rule draw scores 0.
            if (ply > 0 && b.isRuleDraw()) return 0
            if (depth <= 0) return quiesce(b, alpha0, beta, ply)
            var alpha = alpha0
            for (m in ordered(b, moves, hint)) {
                val score = -negamax(b.play(m), depth - 1, -beta, -alpha, ply + 1)
                if (score > alpha) {
                    alpha = score
                    if (ply == 0) rootBest = m
                }
                if (alpha >= beta) break
            }
            return alpha
        }

        private fun quiesce(b: Board, alpha0: Int, beta: Int, ply: Int): Int {
            if (System.nanoTime() > deadline) throw OutOfTime
            val moves = b.legalMoves()
            if (moves.isEmpty()) return if (b.isInCheck()) -MATE + ply else 0
            var alpha = alpha0
            val stand = evaluate(b)
            if (stand >= beta) return stand
            if (stand > alpha) alpha = stand
            // Only captures and queen promotions are followed; quiet moves and underpromotions
            // stop here at the stand-pat score.
            val tactical = moves.filter { b.isCapture(it) || it.promotion == PieceType.QUEEN }
            for (m in ordered(b, tactical, null)) {
                val score = -quiesce(b.play(m), -beta, -alpha, ply + 1)
                if (score >= beta) return score
                if (score > alpha) alpha = score
            }
            return alpha
        }
    }

    /** Сначала [hint], затем превращения и взятия (ценная жертва, дешёвый нападающий). */
    private fun ordered(b: Board, moves: List<Move>, hint: Move?): List<Move> = moves.sortedByDescending { m ->
        when {
            // The hint scores INF and comes first. Otherwise a capture scores 1000 + 10 × victim −
            // attacker / 10: pawn takes queen gives 1000 + 9000 − 10 = 9990, and queen takes pawn
            // gives 1000 + 1000 − 90 = 1910. An en passant capture lands on an empty square and
            // counts its victim as a pawn, 100.
            m == hint -> INF
            else -> (m.promotion?.let { VALUE[it.ordinal] } ?: 0) +
                (if (b.isCapture(m)) 10 * (b.pieceAt(m.to)?.let { VALUE[it.type.ordinal] } ?: 100) -
                    VALUE[b.pieceAt(m.from)!!.type.ordinal] / 10 + 1000 else 0)
        }
    }

    /** Оценка с точки зрения стороны, которая ходит. */
    private fun evaluate(b: Board): Int {
        var heavy = 0
        for (sq in 0 until 64) b.pieceAt(sq)?.let { if (it.type != PieceType.PAWN) heavy += VALUE[it.type.ordinal] }
        // It is the endgame once the non-pawn material of both sides totals at most 2600: a rook
        // and a bishop each (1660) qualifies, a queen and a rook each (2800) does not.
        val endgame = heavy <= 2 * 1300
        var score = 0
        for (sq in 0 until 64) {
            val p = b.pieceAt(sq) ?: continue
            // r is the rank counted from the piece's own side, with 0 as its back rank.
            val r = if (p.color == PieceColor.WHITE) sq / 8 else 7 - sq / 8
            val f = sq % 8
            // 6 в центре, 0 в углу.
            val center = 7 - (abs(2 * r - 7) + abs(2 * f - 7)) / 2
            val v = VALUE[p.type.ordinal] + when (p.type) {
                // Pawns gain per rank advanced, 5 each or 12 in the endgame, so an endgame pawn on
                // r = 6 adds 60. Kings are pushed to stay home in the middlegame and to seek the
                // centre in the endgame.
                PieceType.PAWN -> (r - 1) * (if (endgame) 12 else 5) + (if (f in 2..5) center * 2 else 0)
                PieceType.KNIGHT -> center * 6 - 12
                PieceType.BISHOP -> center * 3
                PieceType.ROOK -> if (r == 6) 15 else 0
                PieceType.QUEEN -> center * 2
                PieceType.KING -> if (endgame) center * 6 else -r * 15 - center * 4
            }
            score += if (p.color == b.sideToMove) v else -v
        }
        return score
    }
}
