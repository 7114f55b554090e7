package com.example.chessapp.engine

/** Порядок совпадает с буквами FEN "pnbrqk". */
enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }
