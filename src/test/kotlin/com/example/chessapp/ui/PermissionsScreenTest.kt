/*
 * Renders PermissionsScreen and checks that the nearby-devices row turns from ✗ to ✓ after its
 * permissions are granted outside the screen, while the number of grant buttons drops from 3 to 2.
 */
package com.example.chessapp.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.ui.screens.PermissionsScreen
import com.example.chessapp.ui.theme.ChessTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @Test fun rowShowsGrantedOnceItsPermissionIsGranted() {
        val ctx = compose.activity
        compose.setContent { ChessTheme { PermissionsScreen(onBack = {}) } }
        val nearby = hasText(ctx.getString(R.string.perm_nearby_title))
        val grant = ctx.getString(R.string.perm_grant)
        // The row is found by a ✗ node that has the nearby title as a sibling.
        compose.onNode(hasText("✗") and hasAnySibling(nearby)).assertExists()
        compose.onAllNodesWithText(grant).assertCountEquals(3)

        // Granted outside the screen (system settings): the next poll shows it.
        shadowOf(ctx.application).grantPermissions(*AppPermissions.nearby.toTypedArray())
        // Advancing the virtual clock by 2100 ms lets the screen's poll run and pick up the new
        // grants.
        compose.mainClock.advanceTimeBy(2_100)
        compose.onNode(hasText("✓") and hasAnySibling(nearby)).assertExists()
        compose.onAllNodesWithText(grant).assertCountEquals(2)
    }
}
