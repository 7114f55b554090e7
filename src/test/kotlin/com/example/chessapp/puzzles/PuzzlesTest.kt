/*
 * Checks the bundled puzzle set: ids must run 1..n with at least six puzzles, and every solution
 * is replayed from its FEN with each UCI move checked for legality. A title starting with "Мат"
 * must end in checkmate; any other title must show a material gain for the side that started.
 */
package com.example.chessapp.puzzles

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PuzzlesTest {
    private val values = intArrayOf(1, 3, 3, 5, 9, 0)

    /**
     * Adds values[ordinal] for each piece of side and subtracts it for each enemy piece, with
     * empty squares counting 0, so the result is a net balance.
     */
    private fun material(b: Board, side: PieceColor) =
        (0 until 64).sumOf { sq -> b.pieceAt(sq)?.let { if (it.color == side) values[it.type.ordinal] else -values[it.type.ordinal] } ?: 0 }

    @Test
    fun everyPuzzleIsLegalAndEndsAsItsTitleSays() {
        val puzzles = PuzzleRepository.load(ApplicationProvider.getApplicationContext())
        // Ids must equal 1..size in this exact order, so a gap, a duplicate or a reordering fails.
        assertEquals((1..puzzles.size).toList(), puzzles.map { it.id })
        assertTrue(puzzles.size >= 6)
        for (p in puzzles) {
            val start = Board.fromFen(p.fen)
            // The board returned by each makeMove becomes the next accumulator, so every move is
            // checked against the position left by the moves before it.
            val end = p.solutionUci.fold(start) { b, uci ->
                val move = Move.fromUci(uci)
                assertTrue("${p.id}: $uci", move != null && b.isLegal(move))
                b.makeMove(move!!)
            }
            // Решение кончается ходом решающего.
            assertEquals(p.id.toString(), 1, p.solutionUci.size % 2)
            if (p.title.startsWith("Мат")) {
                assertEquals(p.id.toString(), GameStatus.CHECKMATE, end.status())
            } else {
                // For example, a start balance of 0 and an end balance of 3 gives a gain of 3,
                // which passes the ordinary threshold but not the 9 required when the title
                // contains "ферзя".
                val gain = material(end, start.sideToMove) - material(start, start.sideToMove)
                assertTrue("${p.id}: gain $gain", gain >= if ("ферзя" in p.title) 9 else 3)
            }
        }
    }
}
