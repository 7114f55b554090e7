/*
 * Checks ChessAI.bestMove on fixed FEN positions: every difficulty finds a mate in one, and no
 * move is returned when the side to move has none. A MEDIUM search on a busy position gives a
 * legal move within its time budget plus slack, and a hanging queen is captured.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessAITest {
    @Test
    fun findsMateInOneAndPassesWithoutMoves() {
        val b = Board.fromFen("k7/8/1K6/8/8/8/8/7R w - - 0 1")
        for (d in AiDifficulty.entries) {
            val move = ChessAI.bestMove(b, d)!!
            assertEquals(d.name, GameStatus.CHECKMATE, b.makeMove(move).status())
        }
        // Black, to move, is not in check yet has no legal move, so bestMove gives null.
        assertNull(ChessAI.bestMove(Board.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), AiDifficulty.EASY))
    }

    @Test
    fun answersLegallyWithinItsBudget() {
        val b = Board.fromFen("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1")
        // The first search pays start-up costs, keeping them out of the timed run.
        ChessAI.bestMove(b, AiDifficulty.EASY) // warm-up
        val t = System.nanoTime()
        val move = ChessAI.bestMove(b, AiDifficulty.MEDIUM)
        val ms = (System.nanoTime() - t) / 1_000_000
        assertTrue(move != null && b.isLegal(move))
        // The 500 ms above MEDIUM's budget absorbs timing noise on the test machine.
        assertTrue("took $ms ms", ms < AiDifficulty.MEDIUM.timeBudgetMs + 500)
        // A free queen is taken.
        val q = Board.fromFen("4k3/8/8/3q4/8/8/8/3QK3 w - - 0 1")
        assertEquals("d1d5", ChessAI.bestMove(q, AiDifficulty.EASY)!!.toUci())
    }
}
