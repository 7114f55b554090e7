/*
 * Draws an 8x8 chess board in Compose and reports taps as square indices. A Canvas paints square
 * colours, highlight overlays, optional coordinate labels and legal-move dots, then a second loop
 * places the pieces as Compose children over the same grid. The tap handler, the canvas and the
 * piece loop each repeat the same visual-to-square mapping (square = rank * 8 + file, rank 0 at
 * the bottom when unflipped), so any change to orientation must be made in all three places.
 */
package com.example.chessapp.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.settings.BoardAppearance
import com.example.chessapp.ui.theme.highlightCheck
import com.example.chessapp.ui.theme.highlightHint
import com.example.chessapp.ui.theme.highlightLastMove
import com.example.chessapp.ui.theme.highlightMove
import kotlin.math.floor

/**
 * selectedSquare, kingInCheckSquare and hintSquare use the same 0..63 indices as Board.pieceAt,
 * and only the `to` field of each legalTargets entry is read.
 */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargets: List<Move>,
    kingInCheckSquare: Int?,
    flipped: Boolean,
    onSquareClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    lastMove: Move? = null,
    hintSquare: Int? = null,
    interactionEnabled: Boolean = true
) {
    // Appearance settings are read once when the board enters composition;
    // they don't live-update while a board is displayed.
    val context = LocalContext.current
    val appearance = remember { BoardAppearance(context) }
    val theme = appearance.theme
    val showCoordinates = appearance.showCoordinates
    val useImagePieces = appearance.useImagePieces

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
    ) {
        // Because aspectRatio(1f) makes the board square, the width alone sizes it: boardPx is in
        // pixels for tap maths, and cell is in Dp for laying out the pieces.
        val boardPx = constraints.maxWidth.toFloat()
        val cell = maxWidth / 8

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // keyed on the enable flag and the width so toggling or resizing swaps the tap handler
                .pointerInput(flipped, interactionEnabled, boardPx) {
                    // onPress fires on touch-down rather than on release, so a square is reported
                    // as soon as it is pressed.
                    detectTapGestures(
                        onPress = { pos ->
                            if (interactionEnabled) onSquareClick(sqIndexAt(boardPx, flipped, pos))
                        }
                    )
                }
        ) {
            val cellPx = size.width / 8f

            // squares & overlays
            for (vr in 0 until 8) {
                for (vc in 0 until 8) {
                    val rank = if (flipped) vr else 7 - vr
                    val file = if (flipped) 7 - vc else vc
                    val sq = rank * 8 + file
                    // With this parity, square 0 (rank 0, file 0) is dark and square 7 is light.
                    val isLight = (rank + file) % 2 == 1
                    var color = if (isLight) theme.light else theme.dark

                    // Later assignments overwrite earlier ones, so the precedence is check, then
                    // selection, then hint, then last move.
                    if (lastMove != null && (sq == lastMove.from || sq == lastMove.to)) {
                        color = highlightLastMove
                    }
                    if (hintSquare != null && sq == hintSquare) color = highlightHint
                    if (selectedSquare != null && sq == selectedSquare) color = highlightMove
                    if (kingInCheckSquare != null && sq == kingInCheckSquare) color = highlightCheck

                    val topLeft = Offset(vc * cellPx, vr * cellPx)
                    drawRect(color, topLeft = topLeft, size = Size(cellPx, cellPx))

                    if (showCoordinates) {
                        // coordinate labels along the bottom row and left column, drawn in the
                        // opposite (contrasting) colour
                        val coordColor = if (isLight) theme.dark else theme.light
                        val left = vc * cellPx
                        val top = vr * cellPx
                        // Letters go on the bottom visual row and numbers on the left column, and
                        // both come from rank and file, so the labels follow the flip state.
                        if (vr == 7) drawCoordinate(('a' + file).toString(), Offset(left + cellPx * 0.78f, top + cellPx * 0.80f), cellPx, coordColor)
                        if (vc == 0) drawCoordinate((rank + 1).toString(), Offset(left + cellPx * 0.10f, top + cellPx * 0.22f), cellPx, coordColor)
                    }

                    // legal move dot
                    val isTarget = legalTargets.any { it.to == sq }
                    // The dot is drawn over whatever highlight colour the square already has, and
                    // any() draws it only once even when several moves share a target.
                    if (isTarget) {
                        val dotRadius = cellPx * 0.14f
                        drawCircle(
                            color = highlightMove,
                            radius = dotRadius,
                            center = Offset(vc * cellPx + cellPx / 2, vr * cellPx + cellPx / 2)
                        )
                    }
                }
            }
        }

        // pieces on top
        for (vr in 0 until 8) {
            for (vc in 0 until 8) {
                val rank = if (flipped) vr else 7 - vr
                val file = if (flipped) 7 - vc else vc
                val sq = rank * 8 + file
                // Empty squares produce no child at all.
                val piece = board.pieceAt(sq) ?: continue
                // The offset uses the Dp cell from maxWidth / 8, which puts each piece over the
                // square the canvas drew at the same vr and vc.
                Box(
                    modifier = Modifier
                        .offset(x = cell * vc, y = cell * vr)
                        .size(cell),
                    contentAlignment = Alignment.Center
                ) {
                    if (useImagePieces) {
                        Image(
                            painter = painterResource(piece.drawableRes()),
                            contentDescription = null,
                            modifier = Modifier.size(cell * 0.86f)
                        )
                    } else {
                        // The glyph size is derived from the cell's Dp value, so it scales with
                        // the board.
                        Text(text = piece.unicode(), fontSize = (cell.value * 0.62f).sp)
                    }
                }
            }
        }
    }
}

/** Square index under a tap position for the current flip state. */
internal fun sqIndexAt(boardPx: Float, flipped: Boolean, pos: Offset): Int {
    val cell = boardPx / 8f
    // Clamping keeps a press on the very right or bottom edge, where x / cell can reach 8,
    // inside the board.
    val vc = floor(pos.x / cell).toInt().coerceIn(0, 7)
    val vr = floor(pos.y / cell).toInt().coerceIn(0, 7)
    // Example: boardPx 800 and a press at (150, 50) give vc 1 and vr 0, so unflipped it is
    // rank 7, file 1, square 57; flipped it is rank 0, file 6, square 6.
    val rank = if (flipped) vr else 7 - vr
    val file = if (flipped) 7 - vc else vc
    return rank * 8 + file
}

/** Draws a single coordinate letter/number with its baseline at the given position, sized to the board. */
private fun DrawScope.drawCoordinate(text: String, position: Offset, cell: Float, color: Color) {
    // A new Paint is built on every call and is not reused between squares.
    drawContext.canvas.nativeCanvas.drawText(
        text,
        position.x,
        position.y,
        Paint().apply {
            this.color = color.toArgb()
            // Text height is 20% of the cell, so an 80 px cell gives 16 px labels.
            textSize = cell * 0.20f
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
    )
}
