/*
 * Turns board taps into square clicks: sqIndexAt maps each tap offset, using the board's pixel
 * size and flip flag, to an Int passed to onSquareClick.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ChessBoardViewChessBoardViewClosure1x1x1(
    private val interactionEnabled: Boolean,
    private val onSquareClick: (Int) -> Unit,
    private val boardSizePx: Float,
    private val flipped: Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When disabled, no tap detector starts, so taps go unhandled.
        if (interactionEnabled) {
            detectTapGestures { offset ->
                onSquareClick(sqIndexAt(boardSizePx, flipped, offset))
            }
        }
    }
}
