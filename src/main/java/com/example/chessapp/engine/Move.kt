package com.example.chessapp.engine

/** Ход между клетками 0..63 (rank * 8 + file); [promotion] — фигура превращения пешки. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    /** "e2e4", "e7e8q". */
    fun toUci(): String = squareName(from) + squareName(to) +
        (promotion?.let { "pnbrqk"[it.ordinal].toString() } ?: "")

    companion object {
        /** null when [uci] is not a move in UCI form. */
        fun fromUci(uci: String): Move? {
            if (uci.length !in 4..5) return null
            val from = parseSquare(uci.substring(0, 2)) ?: return null
            val to = parseSquare(uci.substring(2, 4)) ?: return null
            val promo = if (uci.length == 5) {
                "nbrq".indexOf(uci[4]).takeIf { it >= 0 }?.let { PieceType.entries[it + 1] } ?: return null
            } else null
            return Move(from, to, promo)
        }
    }
}

internal fun squareName(sq: Int): String = "${'a' + sq % 8}${sq / 8 + 1}"

internal fun parseSquare(s: String): Int? =
    if (s.length == 2 && s[0] in 'a'..'h' && s[1] in '1'..'8') (s[1] - '1') * 8 + (s[0] - 'a') else null
