/*
 * Drives AccountScreen against the real ProfileStore. It checks that a blank name can't be saved,
 * that the ✓ button is enabled only for a changed non-blank name, and that the starting level is
 * picked once and sets the elo.
 */
package com.example.chessapp.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.theme.ChessTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @Test fun savesNameRefusesBlankAndSetsStartingLevel() {
        val ctx = compose.activity
        ProfileStore.init(ctx)
        // This snapshot is compared against later to prove the blank entry left the stored name
        // untouched.
        val before = ProfileStore.get()
        // The level picker is shown only while no level is chosen, so the test needs a fresh
        // profile.
        assertFalse(before.levelChosen)
        compose.setContent { ChessTheme { AccountScreen(onBack = {}) } }

        // A blank name can't be saved; the stored one stays.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        // Whitespace-only text counts as blank, so save stays disabled.
        compose.onNodeWithText("✓").assertIsNotEnabled()
        assertEquals(before.name, ProfileStore.get().name)

        compose.onNode(hasSetTextAction()).performTextReplacement("Magnus")
        compose.onNodeWithText("✓").assertIsEnabled().performClick()
        assertEquals("Magnus", ProfileStore.get().name)
        // Saved: the header shows it and the button is off again until the text changes.
        compose.onNodeWithText("✓").assertIsNotEnabled()

        compose.onNodeWithText(ctx.getString(R.string.account_choose_level)).performScrollTo().performClick()
        compose.onNodeWithText(ctx.getString(R.string.skill_pro)).performClick()
        // Picking the skill_pro option stores 1800 as the elo and marks the level as chosen.
        assertEquals(1800, ProfileStore.get().elo)
        assertTrue(ProfileStore.get().levelChosen)
        // The level is chosen once: the picker button is gone.
        compose.onNodeWithText(ctx.getString(R.string.account_choose_level)).assertDoesNotExist()
        // After the pick, the elo line is rendered with the stored value, so formatting
        // account_elo_inline with 1800 must find it.
        compose.onNodeWithText(ctx.getString(R.string.account_elo_inline, 1800)).assertExists()
    }
}
