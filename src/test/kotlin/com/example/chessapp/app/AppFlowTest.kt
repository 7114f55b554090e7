/*
 * Drives MainActivity with Compose test actions under Robolectric and checks both what the screen
 * shows and the GameViewModel state behind it. The flows covered are AI games, local play,
 * puzzles, promotion, clock timeouts and LAN play. A rule chain sets the starting rating before
 * the activity starts. Helpers map algebraic squares to board taps, step the main looper where the
 * view model's coroutines and timers run, and resolve string resources. LAN tests host from the
 * app's own connection screen and play the opponent through a second LanTransport on loopback,
 * whose scope each test cancels in a finally block.
 */
package com.example.chessapp.app

import android.app.Application
import android.media.SoundPool
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.SavedGame
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.mesh.MeshSyncManager
import com.example.chessapp.mesh.announcements
import com.example.chessapp.mesh.initiateMeshSession
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.Transports
import com.example.chessapp.security.DeviceContext
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.TrustResult
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.components.unicode
import com.example.chessapp.viewmodel.GameViewModel
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app's jobs as MainActivity composes them: the home screen, the game screen and the puzzle screen. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** A starting level is chosen before the app starts, so home shows the modes, not the rating gate. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // Runs before the compose rule it wraps, so the profile already holds a starting
            // rating when MainActivity is created; setting it inside a test would come after home
            // had opened.
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                ProfileStore.init(app)
                ProfileStore.setStartingElo(1200)
                base.evaluate()
            }
        }
    }.around(compose)

    /**
     * Resolves a string resource with format arguments, so assertions match the exact text the app
     * shows.
     */
    private fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * ViewModelProvider on the activity returns the instance the activity already holds, so state
     * reads the same view model the screen draws from.
     */
    private val vm get() = ViewModelProvider(compose.activity)[GameViewModel::class.java]
    private val state get() = vm.uiState.value
    private fun tap(text: String) { compose.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * performScrollTo fails when no node has this text, so this works as an assertion that the
     * text is on screen.
     */
    private fun shown(text: String) { compose.onNodeWithText(text).performScrollTo() }
    /** waitUntil steps only the Compose clock: run the main looper too, where the view model's coroutines go. */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    /**
     * Square index is rank times 8 plus file, with a1 as 0: e2 gives 1*8+4 = 12 and h8 gives 7*8+7
     * = 63.
     */
    private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

    /** Taps a square of the game screen's board where it is drawn (the board turns for Black). */
    private fun tapSquare(square: Int) {
        val board = compose.onNodeWithTag("board").performScrollTo()
        // Cell size comes from the width alone and is used for both axes.
        val cell = board.fetchSemanticsNode().size.width / 8f
        val flipped = state.myColor == PieceColor.BLACK
        val col = if (flipped) 7 - square % 8 else square % 8
        // Unflipped, rank 8 is the top row: e2 (12) maps to column 4, row 6, clicked at (4.5, 6.5)
        // cells; flipped for Black, the same square lands at column 3, row 1.
        val row = if (flipped) square / 8 else 7 - square / 8
        board.performTouchInput { click(Offset((col + 0.5f) * cell, (row + 0.5f) * cell)) }
        compose.waitForIdle()
    }

    /**
     * Each UCI string taps its from-square, then its to-square; characters after the fourth, such
     * as a promotion letter, are ignored, so a promotion piece is picked separately.
     */
    private fun play(vararg ucis: String) = ucis.forEach { tapSquare(sq(it.take(2))); tapSquare(sq(it.substring(2, 4))) }

    private fun advance(ms: Long) {
        // idleFor moves the main looper's clock forward and runs the tasks due within it, so clock
        // expiry and delayed puzzle replies happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    @Test fun gameVsAiAnswersAMoveAndIsKeptToContinue() {
        tap(s(R.string.mode_ai_title))
        tap(s(R.string.start_game))
        play("e2e4")
        // The AI has answered once White is to move again and no search runs; lastMove then
        // differs from the player's own move.
        waitFor { state.board.sideToMove == PieceColor.WHITE && !state.aiThinking }
        assertNotEquals(Move.fromUci("e2e4"), state.lastMove)
        shown(s(R.string.your_turn))
        val fen = state.board.toFen()
        // The position is saved after the AI's reply, and Continue from home restores it
        // unchanged.
        assertEquals(fen, GameSaveStore.load()!!.fen)

        compose.onNodeWithContentDescription(s(R.string.back)).performClick()
        tap(s(R.string.continue_game_title))
        assertEquals(fen, state.board.toFen())
        shown(s(R.string.your_turn))
    }

    @Test fun localGameEndsInFoolsMateWithItsSounds() {
        // Reads SoundManager's private static pool by reflection (get(null) works only on a static
        // field) so the Robolectric shadow can report which sound resources played; clearing first
        // leaves only this test's sounds in the record.
        val pool = SoundManager::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool
        shadowOf(pool).clearPlayed()
        tap(s(R.string.quick_game_title))
        tap(s(R.string.start_game))
        play("f2f3")
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_move))
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.snd_checkmate))
        // With f2f3 already made this completes Fool's mate, Black winning.
        play("e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, state.status)
        shown(s(R.string.game_over_title))
        shown(s(R.string.checkmate_winner, s(R.string.color_black)))
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_checkmate))
        // Input is closed once the game is over.
        tapSquare(sq("e2"))
        assertEquals(null, state.selectedSquare)
    }

    @Test fun puzzleRefusesAWrongMoveRepliesAndIsSolved() {
        // Starting puzzles opens puzzle 4; solving it keeps the stored id at 4, and Next moves
        // both the puzzle and the stored id to 5.
        Stats.setLastPuzzleId(4) // mate in 2: e2e8 d7e8 e1e8
        tap(s(R.string.puzzles_title))
        tap(s(R.string.puzzle_start))
        val start = state.board.toFen()
        val wrong = state.board.legalMoves().first { it.toUci() != "e2e8" }
        // Clicks go straight to the view model; a wrong move is refused and the board keeps its
        // starting position.
        vm.onSquareClicked(wrong.from); vm.onSquareClicked(wrong.to)
        shown(s(R.string.puzzle_wrong_move))
        assertEquals(start, state.board.toFen())

        tap(s(R.string.puzzle_hint))
        assertEquals(sq("e2"), state.puzzleHintFrom)
        vm.onSquareClicked(sq("e2")); vm.onSquareClicked(sq("e8"))
        // After the right first move the puzzle plays the defender's reply on a delay; advancing
        // 600 ms lets it land as d7e8.
        assertTrue(state.puzzleAutoMoving)
        advance(600)
        assertEquals(Move.fromUci("d7e8"), state.lastMove)
        vm.onSquareClicked(sq("e1")); vm.onSquareClicked(sq("e8"))
        shown(s(R.string.puzzle_solved))
        assertEquals(4, Stats.lastPuzzleId())

        tap(s(R.string.puzzle_next))
        assertEquals(5, state.puzzle!!.id)
        assertEquals(5, Stats.lastPuzzleId())
        assertFalse(state.puzzleSolved)
    }

    @Test fun promotionAsksForThePieceAndCanBeCancelled() {
        // A saved AI game where White's pawn stands one step from promotion.
        GameSaveStore.save(SavedGame("8/7P/k7/8/8/8/8/K7 w - - 0 1", true, "EASY", 0, 0))
        // Home reads the saved game when it opens: leave it and come back.
        tap(s(R.string.mode_ai_title))
        compose.onNodeWithContentDescription(s(R.string.back)).performClick()
        tap(s(R.string.continue_game_title))

        play("h7h8")
        // Reaching the last rank holds the move as pendingPromotion until a piece is chosen.
        assertEquals(sq("h8"), state.pendingPromotion!!.to)
        // Back dismisses the piece picker: the pending move is dropped and the pawn stays on h7.
        Espresso.pressBack()
        compose.waitForIdle()
        assertEquals(null, state.pendingPromotion)
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), state.board.pieceAt(sq("h7")))

        play("h7h8")
        // The picker offers pieces by their Unicode glyphs; choosing the knight promotes to a
        // knight instead of a queen.
        compose.onNodeWithText(Piece(PieceType.KNIGHT, PieceColor.WHITE).unicode()).performClick()
        compose.waitForIdle()
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), state.board.pieceAt(sq("h8")))
    }

    @Test fun timeoutVsAiIsALossInStats() {
        tap(s(R.string.mode_ai_title))
        tap("3+2")
        tap(s(R.string.start_game))
        // In 3+2 each side starts with three minutes, 180,000 ms; 181,000 ms without a move runs
        // out White's clock, so Black wins on time.
        advance(181_000)
        assertEquals(GameStatus.TIMEOUT, state.status)
        shown(s(R.string.timeout_winner, s(R.string.color_black)))
        // A timeout against the AI counts as a played game and a loss, lowers the rating below its
        // starting 1200 and deletes the saved game.
        assertEquals(1, Stats.gamesPlayed())
        assertEquals(0, Stats.wins())
        assertTrue(ProfileStore.get().elo < 1200)
        assertEquals(null, GameSaveStore.load())
    }

    /** The app hosts a LAN game from its connection screen and waits; answers its server's port. */
    private fun hostOnLan(): Int {
        // The connectivity shadow reports the active network as Wi-Fi before the online mode
        // opens.
        val cm = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        tap(s(R.string.mode_online_title))
        // Declines the permission prompt the online mode shows, without granting anything.
        compose.onNodeWithText(s(R.string.permission_not_now)).performClick()
        compose.onNodeWithText(s(R.string.lan_label)).performClick()
        tap(s(R.string.create_game_wait))
        // The server socket listens once hosting has begun; guests and mesh neighbours connect to
        // its port.
        return Transports.lan(compose.activity).serverSocket!!.localPort
    }

    /** The opponent: a second LanTransport on 127.0.0.1 with its own device keys. */
    private inner class Guest(val port: Int = hostOnLan()) {
        /**
         * A separate DeviceContext name gives the guest its own keys and known-peer records, apart
         * from the app's.
         */
        val ctx = DeviceContext(compose.activity.application, "guest")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val lan = LanTransport(ctx, scope)
        /**
         * The listener adds from transport threads while the test thread reads and clears, hence a
         * thread-safe list.
         */
        val got = CopyOnWriteArrayList<GameMessage>()
        val userId = "guest-" + UUID.randomUUID() // a new player each time: the first meeting

        init {
            // The listener is registered before connecting so nothing sent on connection is
            // missed.
            lan.addMessageListener { got += it }
            connect()
            val eph = DeviceKeys.encodePublic(DeviceKeys.generateEphemeral()!!)
            // The signature covers the same payload a receiver rebuilds with profilePayload, and
            // the message carries a fresh ephemeral public key next to the device's long-term key.
            val payload = KnownPeers(ctx).profilePayload(userId, "Гость", 1500, null, null, eph)
            lan.send(GameMessage.ProfileMsg(userId, "Гость", null, null, 1500,
                DeviceKeys.publicKey(ctx)!!, DeviceKeys.sign(ctx, payload)!!, eph))
        }

        fun connect() {
            // Connects by manual address, straight to the host's port on loopback.
            lan.startDiscoveryAndConnect("127.0.0.1:$port")
            waitFor { lan.connectionState.value == ConnectionState.CONNECTED }
        }

        /**
         * Waits until at least one message of type T has arrived and returns the latest; reified T
         * allows the is-check at runtime. Messages stay in got, so callers clear it when an older
         * message of the same type must not match.
         */
        inline fun <reified T : GameMessage> await(): T {
            waitFor { got.any { it is T } }
            return got.filterIsInstance<T>().last()
        }
    }

    @Test fun lanGameHostedByTheAppAgainstASecondTransport() {
        val guest = Guest()
        try {
            val start = guest.await<GameMessage.GameStartMsg>()
            assertTrue(start.hostColorWhite)
            val host = guest.await<GameMessage.ProfileMsg>()
            val known = KnownPeers(guest.ctx)
            val payload = known.profilePayload(host.userId, host.name, host.elo, host.avatarBase64, host.backgroundBase64, host.ephemeralKey)
            // The guest has never seen this host, so the check records its key and reports
            // FIRST_SEEN.
            assertEquals(TrustResult.FIRST_SEEN, known.verifyAndRemember(host.userId, host.publicKey, payload, host.signature))
            shown("Гость · " + s(R.string.friends_elo_value, 1500))
            shown(s(R.string.trust_first_meeting))
            // Moves are made only after the view model reports the peer authenticated.
            waitFor { vm.isAuthenticated() }

            play("e2e4")
            // Moves carry the game id and a ply number starting at 1, so the guest's reply is ply
            // 2.
            assertEquals(GameMessage.MoveMsg(start.gameId, 1, "e2e4"), guest.await<GameMessage.MoveMsg>())
            guest.lan.send(GameMessage.MoveMsg(start.gameId, 2, "e7e5"))
            waitFor { state.lastMove == Move.fromUci("e7e5") }
            shown(s(R.string.your_turn))

            guest.lan.send(GameMessage.ChatMsg("Привет", null))
            waitFor { state.chat.isNotEmpty() }
            tap(s(R.string.chat_button))
            compose.onNodeWithText("Привет").assertExists()
            compose.onNodeWithText(s(R.string.chat_close)).performClick()

            tap(s(R.string.resign))
            guest.await<GameMessage.ResignMsg>()
            shown(s(R.string.resignation_winner, s(R.string.color_black)))
            // The app, as White, resigned: Black wins, the host's rating drops and the guest, met
            // for the first time, is stored as the only friend.
            assertTrue(ProfileStore.get().elo < 1200)
            assertEquals(guest.userId, FriendsStore.list().single().userId)
        } finally {
            guest.scope.cancel()
        }
    }

    @Test fun lanGameReRequestsMissedMovesAndPlaysARematch() {
        val guest = Guest()
        try {
            val start = guest.await<GameMessage.GameStartMsg>()
            play("e2e4")
            guest.await<GameMessage.MoveMsg>()
            // The guest answers while the link is down; on reconnecting the host asks for what it missed.
            guest.lan.disconnect()
            waitFor { state.reconnecting }
            shown(s(R.string.reconnecting_notice))
            // Cleared so the await below matches only messages sent after reconnecting.
            guest.got.clear()
            guest.connect()
            // The host holds ply 1 and asks for moves from ply 2 onward.
            assertEquals(GameMessage.RequestMovesMsg(start.gameId, 2), guest.await<GameMessage.RequestMovesMsg>())
            guest.lan.send(GameMessage.MovesBatchMsg(start.gameId, 2, listOf("e7e5")))
            waitFor { state.lastMove == Move.fromUci("e7e5") }
            assertFalse(state.reconnecting)
            play("g1f3")
            assertEquals(GameMessage.MoveMsg(start.gameId, 3, "g1f3"), guest.await<GameMessage.MoveMsg>())

            guest.lan.send(GameMessage.ResignMsg)
            waitFor { state.status == GameStatus.RESIGNATION }
            shown(s(R.string.resignation_winner, s(R.string.color_white)))
            // Cleared so the awaited GameStartMsg is the rematch's, not the first game's.
            guest.got.clear()
            guest.lan.send(GameMessage.RematchOfferMsg)
            waitFor { state.rematchOfferReceived }
            tap(s(R.string.rematch_accept))
            assertEquals(GameMessage.RematchAnswerMsg(true), guest.await<GameMessage.RematchAnswerMsg>())
            val again = guest.await<GameMessage.GameStartMsg>()
            assertNotEquals(start.gameId, again.gameId)
            // The rematch swaps colours: the host, White before, is now Black and waits for the
            // guest's move.
            assertFalse(again.hostColorWhite)
            assertEquals(PieceColor.BLACK, state.myColor)
            assertEquals(GameStatus.ONGOING, state.status)
            shown(s(R.string.opponent_turn))
            // Leaving tells the guest before the link closes.
            compose.onNodeWithContentDescription(s(R.string.back)).performClick()
            guest.await<GameMessage.LeaveMsg>()
        } finally {
            guest.scope.cancel()
        }
    }

    @Test fun aWaitingHostAnswersAMeshNeighbourAndTakesOnlyAGuestForItsOpponent() {
        val port = hostOnLan()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val mesh = MeshSyncManager(compose.activity.application, scope)
        mesh.start()
        try {
            val (_, frames) = initiateMeshSession(DeviceContext(compose.activity.application, "neighbour"), scope, port)
            // Several announcements may arrive; the one with the latest announcedAt carries the
            // host's current state.
            val announced = announcements(frames).maxBy { it.announcedAt }
            assertTrue(announced.hostingGame)
            assertEquals(Transports.lan(compose.activity).hostAddressForManualEntry, announced.address)
            shown(s(R.string.connecting_to_opponent))
            // The mesh neighbour on the host's port is answered but not taken as the opponent: no
            // profile and no connection yet.
            assertEquals(null, state.opponentProfile)
            assertFalse(state.opponentConnected)

            val guest = Guest(port)
            try {
                guest.await<GameMessage.GameStartMsg>()
                // A Guest on the same port does become the opponent, recognised by its userId.
                waitFor { state.opponentProfile?.userId == guest.userId }
            } finally {
                guest.scope.cancel()
            }
        } finally {
            // Mesh is stopped before its scope is cancelled.
            mesh.stop()
            scope.cancel()
        }
    }
}
