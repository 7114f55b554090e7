/*
 * Represents one chess position as an immutable value: a move produces a fresh Board from a copied
 * square array, so earlier boards stay valid. The legal move list and the Zobrist key are each
 * computed lazily, once per board. The key depends on the move list for its en passant part. Each
 * child board links a History node holding its parent's key; the chain is shared among
 * descendants, and repetitions walks it back to detect repetition draws. fromFen and toFen convert
 * to and from FEN, and status turns mate, stalemate and the draw rules into a GameStatus.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceColor.BLACK
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.BISHOP
import com.example.chessapp.engine.PieceType.KING
import com.example.chessapp.engine.PieceType.KNIGHT
import com.example.chessapp.engine.PieceType.PAWN
import com.example.chessapp.engine.PieceType.QUEEN
import com.example.chessapp.engine.PieceType.ROOK
import kotlin.math.abs

/**
 * Неизменяемая позиция. Клетки 0..63 = rank * 8 + file, rank 0 — первая горизонталь белых.
 * Каждая новая доска помнит ключи прежних позиций, чтобы узнать троекратное повторение.
 */
class Board private constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    private val castling: Int, // 1 = K, 2 = Q, 4 = k, 8 = q
    private val epSquare: Int, // -1: нет поля взятия на проходе
    private val halfmoveClock: Int,
    private val fullmoveNumber: Int,
    private val history: History?,
) {
    /**
     * Newest-first linked list of earlier position keys; play adds one node without copying the
     * chain.
     */
    private class History(val key: Long, val prev: History?)

    private val legal: List<Move> by lazy { generateLegal() }

    /** Zobrist key of the position; the en passant file counts only when the capture is legal. */
    internal val key: Long by lazy {
        // ZOBRIST layout: 0..767 are piece-on-square keys at (colour × 6 + type) × 64 + square,
        // 768 is black to move, 769..784 hold one key per castling mask 0..15, and 785..792 cover
        // the en passant file, 793 in all.
        var h = if (sideToMove == BLACK) ZOBRIST[768] else 0L
        for (i in 0 until 64) squares[i]?.let { h = h xor ZOBRIST[(it.color.ordinal * 6 + it.type.ordinal) * 64 + i] }
        h = h xor ZOBRIST[769 + castling]
        // An en passant square that no pawn can legally capture onto leaves the key unchanged, so
        // it does not block a repetition.
        if (epSquare >= 0 && legal.any { it.to == epSquare && squares[it.from]!!.type == PAWN }) {
            h = h xor ZOBRIST[785 + epSquare % 8]
        }
        h
    }

    fun pieceAt(sq: Int): Piece? = squares[sq]

    fun legalMoves(): List<Move> = legal

    fun legalMovesFrom(sq: Int): List<Move> = legal.filter { it.from == sq }

    fun isLegal(move: Move): Boolean = move in legal

    /**
     * En passant is a pawn moving diagonally onto the empty epSquare; the file check tells it
     * apart from a straight push.
     */
    fun isCapture(move: Move): Boolean = squares[move.to] != null ||
        (squares[move.from]?.type == PAWN && move.to == epSquare && move.from % 8 != move.to % 8)

    fun makeMove(move: Move): Board {
        // Throws IllegalArgumentException for a move not in the generated list; play skips this
        // check.
        require(isLegal(move)) { "Illegal move ${move.toUci()}" }
        return play(move)
    }

    /** Ход без проверки законности (для поиска ИИ по ходам из [legalMoves]). */
    internal fun play(move: Move): Board {
        val piece = squares[move.from]!!
        // The fifty-move counter restarts on any pawn move or capture.
        val resets = piece.type == PAWN || isCapture(move)
        // Moving from or onto a king or rook home square drops the matching rights, so capturing a
        // rook on h8 clears k.
        val lost = rightsLost(move.from) or rightsLost(move.to)
        return Board(
            applyTo(squares.copyOf(), move),
            sideToMove.opposite(),
            castling and lost.inv(),
            if (piece.type == PAWN && abs(move.to - move.from) == 16) (move.from + move.to) / 2 else -1,
            if (resets) 0 else halfmoveClock + 1,
            if (sideToMove == BLACK) fullmoveNumber + 1 else fullmoveNumber,
            History(key, history),
        )
    }

    /**
     * Returns false when the side to move has no king.
     */
    fun isInCheck(): Boolean = kingSquare(sideToMove)?.let { attacked(squares, it, sideToMove.opposite()) } ?: false

    fun kingSquare(color: PieceColor): Int? = kingIn(squares, color)

    /**
     * Checkmate and stalemate are tested first, so a mate on the hundredth half-move still reports
     * CHECKMATE.
     */
    fun status(): GameStatus = when {
        legal.isEmpty() -> if (isInCheck()) GameStatus.CHECKMATE else GameStatus.STALEMATE
        insufficientMaterial() -> GameStatus.DRAW_INSUFFICIENT_MATERIAL
        halfmoveClock >= 100 -> GameStatus.DRAW_FIFTY_MOVES
        // Two earlier matches make this the third occurrence.
        repetitions() >= 2 -> GameStatus.DRAW_REPETITION
        else -> GameStatus.ONGOING
    }

    /** Ничья по правилам при ещё имеющихся ходах (для поиска ИИ). */
    internal fun isRuleDraw(): Boolean = halfmoveClock >= 100 || insufficientMaterial() || repetitions() >= 1

    fun toFen(): String {
        val sb = StringBuilder()
        for (rank in 7 downTo 0) {
            var empty = 0
            for (file in 0 until 8) {
                val p = squares[rank * 8 + file]
                if (p == null) empty++ else {
                    if (empty > 0) sb.append(empty).also { empty = 0 }
                    sb.append(fenChar(p))
                }
            }
            if (empty > 0) sb.append(empty)
            if (rank > 0) sb.append('/')
        }
        // Bit i of castling maps to letter i of KQkq, so mask 5 prints Kk and mask 0 prints a
        // dash.
        val rights = "KQkq".filterIndexed { i, _ -> castling and (1 shl i) != 0 }.ifEmpty { "-" }
        val ep = if (epSquare >= 0) squareName(epSquare) else "-"
        return "$sb ${if (sideToMove == WHITE) 'w' else 'b'} $rights $ep $halfmoveClock $fullmoveNumber"
    }

    /** How many earlier positions since the last irreversible move equal this one. */
    private fun repetitions(): Int {
        var n = 0
        var h = history
        var i = 0
        // Looks back at most halfmoveClock plies, since no position before the last pawn move or
        // capture can repeat; a board from fromFen starts with no history.
        while (h != null && i < halfmoveClock) {
            if (h.key == key) n++
            h = h.prev
            i++
        }
        return n
    }

    /**
     * Any pawn, rook or queen keeps mate possible. Otherwise bare kings plus at most one knight or
     * bishop is a draw. So is a set of only bishops all on one square colour, taken from (rank +
     * file) parity: c1 (2) and f8 (61) both give 0.
     */
    private fun insufficientMaterial(): Boolean {
        val minors = ArrayList<Int>()
        for (i in 0 until 64) {
            val t = squares[i]?.type ?: continue
            if (t == PAWN || t == ROOK || t == QUEEN) return false
            if (t != KING) minors += i
        }
        // Один лёгкий — мат невозможен; одни слоны на полях одного цвета — тоже.
        return minors.size <= 1 || minors.all { squares[it]!!.type == BISHOP } && minors.map { (it / 8 + it % 8) % 2 }.toSet().size == 1
    }

    /**
     * Generates pseudo-legal moves piece by piece, then keeps only those whose resulting square
     * array leaves the mover's king unattacked.
     */
    private fun generateLegal(): List<Move> {
        val us = sideToMove
        val out = ArrayList<Move>(48)
        for (from in 0 until 64) {
            val p = squares[from] ?: continue
            if (p.color != us) continue
            val r = from / 8
            val f = from % 8
            when (p.type) {
                PAWN -> pawnMoves(from, r, f, out)
                KNIGHT -> steps(from, KNIGHT_DIRS, false, out)
                BISHOP -> steps(from, DIAGONALS, true, out)
                ROOK -> steps(from, ORTHOGONALS, true, out)
                QUEEN -> { steps(from, DIAGONALS, true, out); steps(from, ORTHOGONALS, true, out) }
                KING -> { steps(from, KING_DIRS, false, out); castlingMoves(from, out) }
            }
        }
        return out.filter { m -> applyTo(squares.copyOf(), m).let { s -> !attacked(s, kingIn(s, us)!!, us.opposite()) } }
    }

    private fun pawnMoves(from: Int, r: Int, f: Int, out: MutableList<Move>) {
        val dir = if (sideToMove == WHITE) 1 else -1
        val r1 = r + dir
        if (r1 !in 0..7) return
        // A move onto the last rank is emitted four times, once per promotion piece.
        val promo = r1 == 0 || r1 == 7
        fun add(to: Int) {
            if (promo) for (t in PROMOTIONS) out += Move(from, to, t) else out += Move(from, to)
        }
        val one = r1 * 8 + f
        if (squares[one] == null) {
            add(one)
            val two = one + 8 * dir
            // The double push needs the pawn on its start rank and both squares empty; it never
            // promotes, so it bypasses add.
            if (r == (if (dir == 1) 1 else 6) && squares[two] == null) out += Move(from, two)
        }
        // Diagonal moves go to enemy pieces, or to the empty epSquare when an enemy pawn stands
        // right behind it.
        for (df in intArrayOf(-1, 1)) {
            if (f + df !in 0..7) continue
            val to = one + df
            val t = squares[to]
            if (t != null && t.color != sideToMove) add(to)
            else if (t == null && to == epSquare && squares[to - 8 * dir]?.let { it.type == PAWN && it.color != sideToMove } == true) add(to)
        }
    }

    private fun steps(from: Int, dirs: IntArray, slide: Boolean, out: MutableList<Move>) {
        // dirs holds (rank step, file step) pairs; sliders continue to the edge or the first
        // piece, which is included when it is an enemy.
        for (d in dirs.indices step 2) {
            var r = from / 8 + dirs[d]
            var f = from % 8 + dirs[d + 1]
            while (r in 0..7 && f in 0..7) {
                val t = squares[r * 8 + f]
                if (t == null || t.color != sideToMove) out += Move(from, r * 8 + f)
                if (t != null || !slide) break
                r += dirs[d]
                f += dirs[d + 1]
            }
        }
    }

    private fun castlingMoves(from: Int, out: MutableList<Move>) {
        // shift picks the side's bits: 1 shl shift is K or k, and 2 shl shift is Q or q.
        val base = if (sideToMove == WHITE) 0 else 56
        val shift = if (sideToMove == WHITE) 0 else 2
        if (from != base + 4) return
        val them = sideToMove.opposite()
        val rook = Piece(ROOK, sideToMove)
        // Король не может рокировать из-под шаха, через битое поле или на него.
        fun safe(vararg sq: Int) = sq.none { attacked(squares, base + it, them) }
        // Kingside needs f and g empty and e, f and g unattacked; queenside needs b, c and d empty
        // but only e, d and c unattacked.
        if (castling and (1 shl shift) != 0 && squares[base + 7] == rook &&
            squares[base + 5] == null && squares[base + 6] == null && safe(4, 5, 6)
        ) out += Move(from, base + 6)
        if (castling and (2 shl shift) != 0 && squares[base] == rook &&
            squares[base + 1] == null && squares[base + 2] == null && squares[base + 3] == null && safe(4, 3, 2)
        ) out += Move(from, base + 2)
    }

    /** Кладёт ход [m] в массив [s]: взятие на проходе, ладья при рокировке, превращение. */
    private fun applyTo(s: Array<Piece?>, m: Move): Array<Piece?> {
        // Mutates s in place, so callers pass a copy.
        val p = s[m.from]!!
        if (p.type == PAWN && m.to == epSquare && s[m.to] == null && m.from % 8 != m.to % 8) {
            s[m.to + if (p.color == WHITE) -8 else 8] = null
        }
        if (p.type == KING && abs(m.to - m.from) == 2) {
            // The kingside rook moves from h (from + 3) to f (from + 1); the queenside rook moves
            // from a (from − 4) to d (from − 1).
            val (rf, rt) = if (m.to > m.from) m.from + 3 to m.from + 1 else m.from - 4 to m.from - 1
            s[rt] = s[rf]
            s[rf] = null
        }
        s[m.to] = m.promotion?.let { Piece(it, p.color) } ?: p
        s[m.from] = null
        return s
    }

    companion object {
        private val KNIGHT_DIRS = intArrayOf(1, 2, 2, 1, 2, -1, 1, -2, -1, -2, -2, -1, -2, 1, -1, 2)
        /**
         * The first eight values are the orthogonal steps and the last eight the diagonal ones,
         * which the two slices below rely on.
         */
        private val KING_DIRS = intArrayOf(1, 0, -1, 0, 0, 1, 0, -1, 1, 1, 1, -1, -1, 1, -1, -1)
        private val ORTHOGONALS = KING_DIRS.copyOfRange(0, 8)
        private val DIAGONALS = KING_DIRS.copyOfRange(8, 16)
        private val PROMOTIONS = listOf(QUEEN, ROOK, BISHOP, KNIGHT)
        // java.util.Random: kotlin.random.Random в JVM-тестах трогает android.os.Build из android-all.
        private val ZOBRIST = java.util.Random(0x5EED).let { r -> LongArray(793) { r.nextLong() } }
        private const val INITIAL_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

        fun initial(): Board = fromFen(INITIAL_FEN)

        /** Throws IllegalArgumentException when [fen] is not a valid position. */
        fun fromFen(fen: String): Board {
            fun bad(): Nothing = throw IllegalArgumentException("Bad FEN: $fen")
            // Takes four to six space-separated fields; missing halfmove and fullmove counts
            // default to 0 and 1.
            val parts = fen.trim().split(Regex("\\s+"))
            if (parts.size !in 4..6) bad()
            val rows = parts[0].split('/')
            if (rows.size != 8) bad()
            val s = arrayOfNulls<Piece>(64)
            for ((i, row) in rows.withIndex()) {
                var file = 0
                for (ch in row) {
                    if (ch in '1'..'8') file += ch - '0' else {
                        val t = "pnbrqk".indexOf(ch.lowercaseChar())
                        if (t < 0 || file > 7) bad()
                        // FEN rows run from rank 8 down, so row i fills rank 7 − i.
                        s[(7 - i) * 8 + file++] = Piece(PieceType.entries[t], if (ch.isUpperCase()) WHITE else BLACK)
                    }
                    if (file > 8) bad()
                }
                if (file != 8) bad()
            }
            // Each colour must have exactly one king, which the move generator's king lookup
            // relies on.
            if (PieceColor.entries.any { c -> s.count { it == Piece(KING, c) } != 1 }) bad()
            val side = when (parts[1]) { "w" -> WHITE; "b" -> BLACK; else -> bad() }
            var rights = 0
            if (parts[2] != "-") for (ch in parts[2]) {
                val i = "KQkq".indexOf(ch)
                if (i < 0) bad()
                rights = rights or (1 shl i)
            }
            val ep = if (parts[3] == "-") -1 else parseSquare(parts[3]) ?: bad()
            val half = parts.getOrNull(4)?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: bad() } ?: 0
            val full = parts.getOrNull(5)?.let { it.toIntOrNull()?.takeIf { n -> n >= 1 } ?: bad() } ?: 1
            // With no history, repetition counting starts from this position.
            return Board(s, side, rights, ep, half, full, null)
        }

        private fun fenChar(p: Piece): Char =
            "pnbrqk"[p.type.ordinal].let { if (p.color == WHITE) it.uppercaseChar() else it }

        /**
         * Maps a square to the rights bits it clears: a1 clears Q; e1 clears K and Q; h1 clears K;
         * a8 clears q; e8 clears k and q; h8 clears k.
         */
        private fun rightsLost(sq: Int): Int = when (sq) {
            0 -> 2; 4 -> 3; 7 -> 1; 56 -> 8; 60 -> 12; 63 -> 4; else -> 0
        }

        private fun kingIn(s: Array<Piece?>, color: PieceColor): Int? =
            s.indices.firstOrNull { s[it]?.type == KING && s[it]?.color == color }

        /** Бьёт ли сторона [by] клетку [target] в расстановке [s]. */
        private fun attacked(s: Array<Piece?>, target: Int, by: PieceColor): Boolean {
            val r = target / 8
            val f = target % 8
            fun first(dr: Int, df: Int, slide: Boolean): Piece? {
                var rr = r + dr
                var ff = f + df
                while (rr in 0..7 && ff in 0..7) {
                    s[rr * 8 + ff]?.let { return it.takeIf { p -> p.color == by } }
                    if (!slide) return null
                    rr += dr
                    ff += df
                }
                return null
            }
            val pawnRank = if (by == WHITE) -1 else 1
            if (first(pawnRank, -1, false)?.type == PAWN || first(pawnRank, 1, false)?.type == PAWN) return true
            for (d in 0 until 16 step 2) {
                if (first(KNIGHT_DIRS[d], KNIGHT_DIRS[d + 1], false)?.type == KNIGHT) return true
                if (first(KING_DIRS[d], KING_DIRS[d + 1], false)?.type == KING) return true
                val t = first(KING_DIRS[d], KING_DIRS[d + 1], true)?.type
                // d < 8 walks the orthogonal directions, where a rook counts; the rest are
                // diagonal, where a bishop counts.
                if (t == QUEEN || t == (if (d < 8) ROOK else BISHOP)) return true
            }
            return false
        }
    }
}
