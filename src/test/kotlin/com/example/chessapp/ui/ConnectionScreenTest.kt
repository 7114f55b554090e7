/*
 * Renders ConnectionScreen with real Bluetooth and LAN transports on a MainScope, after marking
 * the active network as Wi-Fi through shadows. The test then checks the Join rule on the LAN tab:
 * Join is disabled until a non-blank address is typed or a discovered peer is picked. NSD
 * discovery and resolution are driven by calling the listeners the shadow NsdManager holds, and
 * join requests are captured in joins.
 */
package com.example.chessapp.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.theme.ChessTheme
import java.net.InetAddress
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConnectionScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules = withComponentActivity(compose)

    @Test fun joinStaysDisabledUntilPeerChosenOrAddressTyped() {
        val ctx = compose.activity
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network is reported with Wi-Fi transport for the screen's network checks.
        shadowOf(cm).setNetworkCapabilities(cm!!.activeNetwork, wifi)
        val scope = MainScope()
        val ble = BleTransport(ctx, scope)
        val lan = LanTransport(ctx, scope)
        val joins = mutableListOf<Triple<TransportType, TimeControl, String>>()
        compose.setContent {
            ChessTheme {
                // Only the join callback records anything; the other callbacks are ignored.
                ConnectionScreen(ble, lan, { _, _ -> }, { t, tc, id -> joins += Triple(t, tc, id) }, {})
            }
        }
        // The Bluetooth tab asks for its permissions first; decline and switch to the LAN tab.
        compose.onNodeWithText(ctx.getString(R.string.permission_not_now)).performClick()
        compose.onNodeWithText(ctx.getString(R.string.lan_label)).performClick()
        val join = compose.onNodeWithText(ctx.getString(R.string.join_game))
        join.performScrollTo().assertIsNotEnabled()
        // Creating a game needs no peer, so that button is enabled from the start.
        compose.onNodeWithText(ctx.getString(R.string.create_game_wait)).assertIsEnabled()

        val address = compose.onNode(hasSetTextAction())
        address.performTextReplacement("127.0.0.1:5051")
        join.assertIsEnabled()
        // Whitespace-only input disables Join again.
        address.performTextReplacement("  ")
        join.assertIsNotEnabled()

        // A peer found by NSD discovery and picked from the list.
        val nsd = ctx.getSystemService(NsdManager::class.java)
        val found = NsdServiceInfo().apply { serviceName = "Anna"; serviceType = "_chessapp._tcp." }
        // single() asserts that exactly one discovery listener was registered for this service
        // type. Calling onServiceFound stands in for a peer appearing on the network.
        shadowOf(nsd).getDiscoveryListeners("_chessapp._tcp.")!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "Anna"; serviceType = "_chessapp._tcp."; port = 5050
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
        }
        // The resolution callback registered for the found service receives the host and port.
        shadowOf(nsd).getServiceInfoCallbacks(found)!!.single().onServiceUpdated(resolved)
        // Discovery results reach the list asynchronously, so the test polls for up to 5 seconds.
        // The label is the service name followed by the host address.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Anna (127.0.0.1)")).fetchSemanticsNodes().isNotEmpty() }
        // A discovered peer alone doesn't enable Join; it has to be selected.
        join.assertIsNotEnabled()
        compose.onNodeWithText("Anna (127.0.0.1)").performScrollTo().performClick()
        join.performScrollTo().assertIsEnabled().performClick()
        // The address sent is the resolved host and port 5050, not the cleared typed one. No time
        // control was chosen, so BLITZ_5_0 is the screen's preselected value.
        assertEquals(listOf(Triple(TransportType.LAN, TimeControl.BLITZ_5_0, "127.0.0.1:5050")), joins)
        // Cancels the scope the transports were given, stopping their coroutines.
        scope.cancel()
    }
}
