/*
 * Checks that tap-to-square mapping follows a resize. The board sits in a Box whose width is
 * mutable state, and it is tapped at the same relative point before and after the width doubles;
 * both taps must report the same square.
 */
package com.example.chessapp.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.chessapp.engine.Board
import com.example.chessapp.ui.components.ChessBoardView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChessBoardViewTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @Test fun aTapFindsItsSquareAfterTheBoardIsResized() {
        var boardWidth by mutableStateOf(160.dp)
        val tapped = mutableListOf<Int>()
        compose.setContent {
            Box(Modifier.width(boardWidth)) {
                ChessBoardView(Board.initial(), null, emptyList(), null, flipped = false,
                    onSquareClick = { tapped += it }, modifier = Modifier.testTag("board"))
            }
        }
        // c2 (rank 1, file 2) is drawn in column 2 of row 6 from the top, before and after the resize.
        fun tapC2() = compose.onNodeWithTag("board").performTouchInput { click(Offset(2.5f * width / 8, 6.5f * height / 8)) }
        tapC2()
        boardWidth = 320.dp
        // Waits for recomposition and layout at 320.dp before the second tap.
        compose.waitForIdle()
        tapC2()
        // c2 is rank 1, file 2, so its index is 1 × 8 + 2 = 10.
        assertEquals(listOf(10, 10), tapped)
    }
}
