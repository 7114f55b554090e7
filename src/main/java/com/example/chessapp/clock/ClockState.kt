package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

/** Остаток времени сторон; [running] — чьи часы идут, [flagged] — у кого упал флажок. */
data class ClockState(
    val whiteMs: Long,
    val blackMs: Long,
    val running: PieceColor?,
    val flagged: PieceColor?,
    val unlimited: Boolean,
)
