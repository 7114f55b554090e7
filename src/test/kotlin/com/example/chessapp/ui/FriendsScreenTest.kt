/*
 * Seeds FriendsStore, PresenceTracker and the process-wide MeshRegistry, then renders
 * FriendsScreen. It checks that a recently seen friend shows as online, that a host known only
 * through an announcement is marked as via relay, and that Join appears only for the host matched
 * to a directly seen peer. MeshRegistry state outlives the test, so @After clears it and marks it
 * stopped.
 */
package com.example.chessapp.ui

import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.mesh.PlayerAnnouncement
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.theme.ChessTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @After fun clearMesh() {
        MeshRegistry.clear()
        MeshRegistry.setRunning(false)
    }

    @Test fun listsFriendWithPresenceAndOffersJoinOnlyForDirectHost() {
        val ctx = compose.activity
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(ctx.packageName, true)
        FriendsStore.init(ctx)
        FriendsStore.recordOpponent(FriendEntry("friend-1", "Boris", 1450, null, System.currentTimeMillis()))
        // Marking friend-1 as seen is what makes Boris show as online.
        PresenceTracker(ctx).markSeen("friend-1")
        val now = System.currentTimeMillis()
        MeshRegistry.setRunning(true)
        // This peer carries userId host-1, which ties Anna's announcement to a device seen
        // directly over LAN.
        MeshRegistry.report(MeshPeer(address = "127.0.0.1", name = "Anna phone", source = MeshSource.LAN, userId = "host-1"))
        // Both host a game; only Anna is seen directly, Vera only through a relay.
        MeshRegistry.applyAnnouncement(PlayerAnnouncement("host-1", "Anna", 1500, true, "127.0.0.1", false, now))
        // Vera announces a game with no address, and no reported peer has her userId.
        MeshRegistry.applyAnnouncement(PlayerAnnouncement("host-2", "Vera", 1600, true, null, false, now))
        val joins = mutableListOf<Pair<String, Boolean>>()
        compose.setContent {
            ChessTheme { FriendsScreen({}, { address, bt -> joins += address to bt }, {}, {}) }
        }

        compose.onNodeWithText("Boris").performScrollTo()
        compose.onNodeWithText("🟢 В сети").assertExists()
        compose.onNodeWithText("Vera").assertExists()
        compose.onNodeWithText(ctx.getString(R.string.mesh_via_relay)).assertExists()
        val join = ctx.getString(R.string.mesh_join_game)
        // Exactly one Join button means only Anna's row offers it.
        compose.onAllNodesWithText(join).assertCountEquals(1)
        compose.onNodeWithText(join).performScrollTo().performClick()
        // The callback receives Anna's address with false as its second flag.
        assertEquals(listOf("127.0.0.1" to false), joins)
    }
}
