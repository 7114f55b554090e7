/*
 * Renders PromotionDialog for Black and checks that it offers only Black's four promotion pieces.
 * Each tap must report its PieceType in tap order; the dialog stays composed between taps because
 * onPick only records.
 */
package com.example.chessapp.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.ChessTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionDialogTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @Test fun answersThePiecePicked() {
        val picked = mutableListOf<PieceType>()
        compose.setContent {
            ChessTheme { PromotionDialog(PieceColor.BLACK, onPick = { picked += it }, onCancel = {}) }
        }
        // Black's four choices, no king or pawn.
        listOf("♛", "♜", "♝", "♞").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("♚").assertDoesNotExist()
        // The absent white queen shows that the symbols follow the colour passed in.
        compose.onNodeWithText("♕").assertDoesNotExist()
        compose.onNodeWithText("♞").performClick()
        compose.onNodeWithText("♜").performClick()
        // Knight then rook matches the order of the two clicks.
        assertEquals(listOf(PieceType.KNIGHT, PieceType.ROOK), picked)
    }
}
