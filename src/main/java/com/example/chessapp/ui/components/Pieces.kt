/*
 * Maps engine pieces to what the board UI draws, and provides the promotion picker. drawableRes
 * chooses one of twelve drawable resources, first by colour and then by type. Its when blocks are
 * expressions without an else branch, so every PieceType must have an image or the file does not
 * compile. unicode picks one character from a six-glyph string by the type's ordinal, which ties
 * it to the declaration order of PieceType. PromotionDialog keeps no state of its own: it stays on
 * screen until the caller stops composing it, and it reports the pick through onPick.
 */
package com.example.chessapp.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/** The R.drawable.piece_* image of this piece. */
@DrawableRes
fun Piece.drawableRes(): Int = if (color == PieceColor.WHITE) {
    // White branch. Each enum constant needs its own arm here because the when is used as the
    // function's value.
    when (type) {
        PieceType.PAWN -> R.drawable.piece_white_pawn
        PieceType.KNIGHT -> R.drawable.piece_white_knight
        PieceType.BISHOP -> R.drawable.piece_white_bishop
        PieceType.ROOK -> R.drawable.piece_white_rook
        PieceType.QUEEN -> R.drawable.piece_white_queen
        PieceType.KING -> R.drawable.piece_white_king
    }
} else {
    // Any colour other than WHITE lands here and gets the black image set.
    when (type) {
        PieceType.PAWN -> R.drawable.piece_black_pawn
        PieceType.KNIGHT -> R.drawable.piece_black_knight
        PieceType.BISHOP -> R.drawable.piece_black_bishop
        PieceType.ROOK -> R.drawable.piece_black_rook
        PieceType.QUEEN -> R.drawable.piece_black_queen
        PieceType.KING -> R.drawable.piece_black_king
    }
}

/** The Unicode chess glyph of this piece ("♕" white queen, "♛" black queen). */
fun Piece.unicode(): String =
    (if (color == PieceColor.WHITE) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[type.ordinal].toString()

/** Lets the mover pick the promotion piece: queen, rook, bishop or knight; dismissing cancels. */
@Composable
fun PromotionDialog(sideToMove: PieceColor, onPick: (PieceType) -> Unit, onCancel: () -> Unit) {
    // A back press or an outside tap cancels through onCancel, and no piece type is reported.
    Dialog(onDismissRequest = onCancel) {
        // One shape is shared by the panel, its border and every choice tile, so all the corners
        // match.
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title comes from string resources, so it follows the device locale.
            Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only these four types are offered, in this order; pawn and king are not offered
                // as promotion choices.
                listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT).forEach { type ->
                    Box(
                        Modifier.size(56.dp).glass(shape).clickable { onPick(type) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A Piece is built only to reach unicode. With sideToMove WHITE the queen
                        // tile shows "♕"; otherwise it shows "♛". Each glyph is drawn at 36sp
                        // inside a 56dp tile.
                        Text(Piece(type, sideToMove).unicode(), color = Color.White, fontSize = 36.sp)
                    }
                }
            }
        }
    }
}
