/*
 * Checks Board's rules through FEN positions and UCI moves. Each case builds a board with fromFen
 * or initial(), plays moves through makeMove, and checks legality, status or the FEN that results.
 * Squares are indices where index = rank * 8 + file counting from a1 = 0. For example, e2 is 12,
 * e4 is 28 and a8 is 56.
 */
package com.example.chessapp.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardTest {
    /**
     * Threads the moves through makeMove, which returns a new Board each time. The !! fails the
     * test if a UCI string does not parse.
     */
    private fun Board.play(vararg ucis: String): Board = ucis.fold(this) { b, u -> b.makeMove(Move.fromUci(u)!!) }
    private fun Board.can(uci: String) = isLegal(Move.fromUci(uci)!!)

    @Test
    fun castlingNeedsRightsAndSafeSquares() {
        val b = Board.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        assertTrue(b.can("e1g1") && b.can("e1c1"))
        val castled = b.play("e1g1")
        // Square 5 is f1, where the h1 rook lands after short castling.
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), castled.pieceAt(5))
        assertNull(castled.pieceAt(7))
        // After white castles it is black's move, white's rights are gone, the halfmove clock
        // reads 1 and the fullmove number stays 1.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", castled.toFen())
        // Rook moved away and back: right to that side is gone for good.
        val rookBack = b.play("h1h2", "a8a7", "h2h1", "a7a8")
        // Four quiet moves give a halfmove count of 4 and a fullmove number of 3. White keeps Q
        // because only the h1 rook moved, and black keeps k because only the a8 rook moved.
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Qk - 4 3", rookBack.toFen())
        assertFalse(rookBack.can("e1g1"))
        assertTrue(rookBack.can("e1c1"))
        // Rook captured on its square: the loser's right goes too.
        assertEquals("R3k2r/8/8/8/8/8/8/4K2R b Kk - 0 1", b.play("a1a8").toFen())
        // f1 attacked: no short castling; b1 attacked does not stop the long one; in check: neither.
        val f1Hit = Board.fromFen("1r2kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1")
        // The black rook on f8 covers f1, which the king crosses to reach g1.
        assertFalse(f1Hit.can("e1g1"))
        // The rook on b8 hits b1, which only the rook passes over, so the long castle stays legal.
        assertTrue(f1Hit.can("e1c1"))
        // The rook on e2 gives check to the king on e1.
        val inCheck = Board.fromFen("4k3/8/8/8/8/8/4r3/R3K2R w KQ - 0 1")
        assertTrue(inCheck.isInCheck())
        assertFalse(inCheck.can("e1g1") || inCheck.can("e1c1"))
        // A piece between king and rook blocks castling.
        assertFalse(Board.fromFen("4k3/8/8/8/8/8/8/RN2K2R w KQ - 0 1").can("e1c1"))
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        val b = Board.fromFen("4k3/8/8/8/3p4/8/4P3/4K3 w - - 0 1").play("e2e4")
        // A double step from e2 sets e3 as the en passant target.
        assertEquals("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1", b.toFen())
        val ep = Move.fromUci("d4e3")!!
        assertTrue(b.isLegal(ep) && b.isCapture(ep))
        val taken = b.makeMove(ep)
        // The captured pawn on e4 (28) is removed even though the capturing pawn lands on e3 (20).
        assertNull(taken.pieceAt(28))
        assertEquals(Piece(PieceType.PAWN, PieceColor.BLACK), taken.pieceAt(20))
        // One move by each side later, the en passant chance has expired.
        assertFalse(b.play("e8e7", "e1d1").can("d4e3"))
        // A single step gives no en passant.
        assertFalse(Board.fromFen("4k3/8/8/8/3p4/4P3/8/4K3 w - - 0 1").play("e3e4").can("d4e3"))
    }

    @Test
    fun promotionToEachPieceIncludingCapture() {
        val b = Board.fromFen("1r5k/P7/8/8/8/8/8/7K w - - 0 1")
        // Square 48 is a7. Both the push to a8 and the capture on b8 come in four promotion
        // variants.
        assertEquals(
            setOf("a7a8q", "a7a8r", "a7a8b", "a7a8n", "a7b8q", "a7b8r", "a7b8b", "a7b8n"),
            b.legalMovesFrom(48).map { it.toUci() }.toSet(),
        )
        assertFalse(b.can("a7a8"))
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), b.play("a7b8n").pieceAt(57))
        // A Move without a promotion piece to the last rank is rejected with
        // IllegalArgumentException rather than played.
        assertThrows(IllegalArgumentException::class.java) { b.makeMove(Move(48, 56)) }
    }

    @Test
    fun checkmateAndStalemate() {
        val mated = Board.initial().play("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, mated.status())
        assertTrue(mated.isInCheck() && mated.legalMoves().isEmpty())
        // Index 4 is e1, where the mated white king still stands.
        assertEquals(4, mated.kingSquare(PieceColor.WHITE))
        // The queen on f7 and the king on g6 cover g8, g7 and h7 without attacking h8.
        val stale = Board.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1")
        assertEquals(GameStatus.STALEMATE, stale.status())
        assertFalse(stale.isInCheck())
        // A pinned piece may not leave the line to the king.
        assertTrue(Board.fromFen("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1").legalMovesFrom(12).isEmpty())
    }

    @Test
    fun fiftyMoveRuleCountsOnlyQuietMoves() {
        val b = Board.fromFen("4k3/8/8/8/8/8/P7/R3K3 w - - 99 80")
        // The halfmove count is at 99, so a quiet rook move reaches 100 and draws, while a pawn
        // move resets the count.
        assertEquals(GameStatus.DRAW_FIFTY_MOVES, b.play("a1b1").status())
        assertEquals(GameStatus.ONGOING, b.play("a2a3").status())
        // Mate on the hundredth half-move stands.
        assertEquals(GameStatus.CHECKMATE, Board.fromFen("k7/8/1K6/8/8/8/8/7R w - - 99 80").play("h1h8").status())
    }

    @Test
    fun threefoldRepetition() {
        val shuffle = arrayOf("g1f3", "g8f6", "f3g1", "f6g8")
        val twice = Board.initial().play(*shuffle)
        assertEquals(GameStatus.ONGOING, twice.status())
        // Each four-ply shuffle returns to the start position: two shuffles make the third
        // occurrence, one makes only the second.
        assertEquals(GameStatus.DRAW_REPETITION, twice.play(*shuffle).status())
        // Same placement but lost castling rights is another position.
        val kings = Board.initial().play("e2e4", "e7e5", "e1e2", "e8e7", "e2e1", "e7e8", "e1e2", "e8e7", "e2e1", "e7e8")
        // After ten plies the bare placement has appeared three times. Only two of those
        // appearances lack castling rights, so the game is still ongoing.
        assertEquals(GameStatus.ONGOING, kings.status())
        assertEquals(GameStatus.DRAW_REPETITION, kings.play("e1e2", "e8e7", "e2e1", "e7e8").status())
    }

    @Test
    fun insufficientMaterial() {
        for (fen in listOf("4k3/8/8/8/8/8/8/4K3", "4k3/8/8/8/8/8/8/2N1K3", "2b1k3/8/8/8/8/8/8/4KB2")) {
            // The draws are bare kings, a lone knight, and bishops on c8 and f1, which are both
            // light squares.
            assertEquals(fen, GameStatus.DRAW_INSUFFICIENT_MATERIAL, Board.fromFen("$fen w - - 0 1").status())
        }
        for (fen in listOf("1b2k3/8/8/8/8/8/8/4KB2", "4k3/8/8/8/8/8/8/1NN1K3", "4k3/8/8/8/8/8/4P3/4K3")) {
            // A b8 bishop is on a dark square, against the light f1 bishop. Two knights and a pawn
            // also leave the game ongoing.
            assertEquals(fen, GameStatus.ONGOING, Board.fromFen("$fen w - - 0 1").status())
        }
    }

    @Test
    fun fenRoundTripAndErrors() {
        for (fen in listOf(
            "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
            "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
            "rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8",
            "8/8/8/3pP3/8/8/k6K/8 w - d6 0 33",
        )) assertEquals(fen, Board.fromFen(fen).toFen())
        // After a knight move the halfmove count is 1, and black's c5 bumped the fullmove number
        // to 2.
        assertEquals(Board.initial().play("e2e4", "c7c5", "g1f3").toFen(),
            "rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2")
        // Each bad FEN breaks one part of the format, such as kings, rank length, side to move,
        // piece letter or en passant square.
        for (bad in listOf("", "8/8/8/8/8/8/8/8 w - - 0 1", "4k3/8/8/8/8/8/8/4K2 w - - 0 1",
            "4k3/8/8/8/8/8/8/4K3 x - - 0 1", "4k3/8/8/8/8/8/8/4KX2 w - - 0 1", "4k3/8/8/8/8/8/8/4K3 w - z9 0 1")) {
            assertThrows(bad, IllegalArgumentException::class.java) { Board.fromFen(bad) }
        }
        assertEquals(Move(12, 28), Move.fromUci("e2e4"))
        assertEquals("e7e8q", Move.fromUci("e7e8q")!!.toUci())
        // A ninth rank is off the board, so parsing gives null instead of throwing.
        assertNull(Move.fromUci("e7e9"))
        // A king is not a valid promotion piece.
        assertNull(Move.fromUci("e7e8k"))
    }
}
