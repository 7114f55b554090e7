/*
 * Renders one chess game from the view model's UI state: the board, an optional clock, turn and
 * check notices, draw and rematch flows, and the end-of-game result. Each emission of uiState
 * recomposes the screen, and every user action goes back to a GameViewModel method rather than
 * changing local state. Network games add NetworkNotices, draw offers, rematch handling and a chat
 * dialog. Every exit path (system back, the scaffold's back arrow and the menu buttons) goes
 * through one lambda that calls leaveGame before onExit. The button labels are top-level lambdas,
 * so the same instances are passed on every recomposition.
 */
package com.example.chessapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.TransportType
import com.example.chessapp.security.TrustResult
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

// Button label contents used by the game screen
internal val resignButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.resign),
        color = Color.White
    )
}

/**
 * Full-length menu label, used only after a game that is not a network game ends.
 */
internal val backToMenuButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Same text and style as rematchBackToMenuShortButtonContent; this one is used by the
 * opponent-left card in NetworkNotices.
 */
internal val backToMenuShortButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchAcceptButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_accept),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchDeclineButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_decline),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val chatButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_button),
        color = Color.White
    )
}

internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.accept),
        color = Color.White
    )
}

internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.decline),
        color = Color.White
    )
}

/**
 * Shown only after a game that is not a network game ends, next to the full back-to-menu button.
 */
internal val playAgainButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.play_again),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Shown after a network game ends when no rematch offer has been sent or received.
 */
internal val rematchOfferButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.rematch_offer),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchBackToMenuShortButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/** Партия: доска, часы, уведомления сети и кнопки по состоянию игры. */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // Subscribes to the view model's state flow; each new value recomposes everything below.
    val state by viewModel.uiState.collectAsState()
    // Chat visibility lives only in this composition, kept by remember, so it resets when the
    // screen leaves composition.
    var chatOpen by remember { mutableStateOf(false) }
    // Keyed on viewModel and onExit so one lambda instance is reused until either changes;
    // leaveGame runs before onExit so the game is left before navigation away.
    val leave = remember(viewModel, onExit) { { viewModel.leaveGame(); onExit() } }
    val network = state.mode == GameMode.VS_PLAYER_NETWORK
    val over = state.status != GameStatus.ONGOING
    // Routes the system back gesture through the same leave path instead of default back
    // navigation.
    BackHandler(onBack = leave)

    GlassScaffold(title = stringResource(R.string.game_title), onBack = leave) {
        if (network) NetworkNotices(state, leave)
        // No clock text when the state has no clock or the clock is unlimited; takeUnless turns
        // the unlimited case into null.
        state.clock?.takeUnless { it.unlimited }?.let { c ->
            Text(
                "${stringResource(R.string.color_white)} ${clockText(c.whiteMs)}   " +
                    "${stringResource(R.string.color_black)} ${clockText(c.blackMs)}",
                color = Color.White, style = MaterialTheme.typography.titleMedium,
            )
        }
        // Board is flipped for the black player; clicks are blocked once the game is over or while
        // a promotion choice is pending.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            kingInCheckSquare = state.kingInCheckSquare,
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = remember(viewModel) { viewModel::onSquareClicked },
            modifier = Modifier.testTag("board"),
            lastMove = state.lastMove,
            interactionEnabled = !over && state.pendingPromotion == null,
        )
        if (!over) {
            // True when the side to move is this player's color; it is ignored in local two-player
            // mode.
            val mine = state.board.sideToMove == state.myColor
            Text(
                stringResource(
                    when {
                        // In local mode both players share the device, so the text names the color
                        // to move instead of saying your turn or opponent's turn.
                        state.mode == GameMode.VS_PLAYER_LOCAL ->
                            if (state.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black
                        mine -> R.string.your_turn
                        else -> R.string.opponent_turn
                    }
                ),
                color = Color.White, style = MaterialTheme.typography.titleMedium,
            )
            if (state.kingInCheckSquare != null) Text(stringResource(R.string.check_indicator), color = Color(0xFFFF6B6B))
            if (state.aiThinking) Text(stringResource(R.string.ai_thinking), color = Color.White)
            // An incoming draw offer shows a card whose buttons answer it through answerDraw with
            // true or false.
            if (state.drawOfferReceived) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.draw_offer_received_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.draw_offer_received_text), color = Color.White)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GlassButton(onClick = { viewModel.answerDraw(true) }, content = acceptButtonContent)
                        GlassOutlinedButton(onClick = { viewModel.answerDraw(false) }, content = declineButtonContent)
                    }
                }
            }
            if (state.drawOfferSent) Text(stringResource(R.string.draw_offer_waiting), color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(onClick = viewModel::resign, content = resignButtonContent)
                if (network) {
                    // Draw offers exist only in network games, and the button is disabled while
                    // this player's own offer is waiting.
                    GlassOutlinedButton(onClick = viewModel::offerDraw, enabled = !state.drawOfferSent) {
                        Text(stringResource(R.string.offer_draw), color = Color.White)
                    }
                }
            }
        } else {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.game_over_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(resultText(state), color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            // Outside network play the ended game offers a replay or the menu; in network play
            // rematch controls appear only while the opponent is still present, and otherwise the
            // opponent-left card in NetworkNotices gives the way back.
            if (!network) {
                GlassButton(onClick = viewModel::playAgain, modifier = Modifier.fillMaxWidth(), content = playAgainButtonContent)
                GlassOutlinedButton(onClick = leave, modifier = Modifier.fillMaxWidth(), content = backToMenuButtonContent)
            } else if (!state.opponentLeft) {
                // A received rematch offer takes precedence over one this player sent; with
                // neither, the offer button is shown.
                when {
                    state.rematchOfferReceived -> GlassCard(Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch_offer_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.rematch_offer_text), color = Color.White)
                        GlassButton(onClick = { viewModel.answerRematch(true) }, content = rematchAcceptButtonContent)
                        GlassOutlinedButton(onClick = { viewModel.answerRematch(false) }, content = rematchDeclineButtonContent)
                    }
                    state.rematchOfferSent -> Text(stringResource(R.string.rematch_waiting), color = Color.White)
                    else -> GlassButton(onClick = viewModel::offerRematch, modifier = Modifier.fillMaxWidth(), content = rematchOfferButtonContent)
                }
                GlassOutlinedButton(onClick = leave, modifier = Modifier.fillMaxWidth(), content = rematchBackToMenuShortButtonContent)
            }
        }
        // Chat is available in network games whenever the opponent is connected, both during and
        // after the game.
        if (network && state.opponentConnected) {
            GlassOutlinedButton(onClick = { chatOpen = true }, content = chatButtonContent)
        }
    }

    if (chatOpen) {
        ChatDialog(
            messages = state.chat,
            onSendText = viewModel::sendChatText,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { chatOpen = false },
        )
    }
    // The promotion dialog stays up while a promotion is pending; sideToMove is passed so the
    // dialog knows which side is promoting, and cancelling goes back to the view model.
    state.pendingPromotion?.let {
        PromotionDialog(
            sideToMove = state.board.sideToMove,
            onPick = viewModel::choosePromotion,
            onCancel = viewModel::cancelPromotion,
        )
    }
}

/** Соединение, соперник и доверие к нему, переподключение, уход соперника. */
@Composable
private fun NetworkNotices(state: GameUiState, leave: () -> Unit) {
    // Dimmed white for secondary text.
    val dim = Color.White.copy(alpha = 0.8f)
    // Until the opponent connects, shows either a failure message or a connecting message,
    // depending on the connection state.
    if (!state.opponentConnected) {
        Text(
            stringResource(if (state.connectionState == ConnectionState.FAILED) R.string.connection_failed else R.string.connecting_to_opponent),
            color = Color.White,
        )
        // A LAN host also sees the manual host address once it is known, or a waiting message
        // until then.
        if (state.isHost && state.transportType == TransportType.LAN) {
            Text(
                state.manualHostAddress?.let { "${stringResource(R.string.lan_manual_label)}: $it" }
                    ?: stringResource(R.string.lan_waiting_address),
                color = dim,
            )
        }
    }
    // The opponent's name and Elo, shown once a profile has arrived.
    state.opponentProfile?.let { Text("${it.name} · ${stringResource(R.string.friends_elo_value, it.elo)}", color = Color.White) }
    // First meeting, key mismatch and bad or missing signature each get an amber warning; any
    // other trust value maps to null and shows nothing.
    when (state.trust) {
        TrustResult.FIRST_SEEN -> R.string.trust_first_meeting
        TrustResult.KEY_MISMATCH -> R.string.trust_impersonation
        TrustResult.BAD_SIGNATURE, TrustResult.UNSIGNED -> R.string.trust_unverified
        else -> null
    }?.let { Text(stringResource(it), color = Color(0xFFFFC46B), style = MaterialTheme.typography.bodySmall) }
    when {
        // Checked in order: opponent left, then reconnecting, then lost connection, so at most one
        // of these notices appears.
        state.opponentLeft -> GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.opponent_left_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.opponent_left_text), color = dim)
            GlassButton(onClick = leave, content = backToMenuShortButtonContent)
        }
        state.reconnecting -> Text(stringResource(R.string.reconnecting_notice), color = Color(0xFFFFC46B))
        // A lost-connection warning only appears after the opponent has connected; before that the
        // connecting text above covers it.
        state.opponentConnected && state.connectionState != ConnectionState.CONNECTED ->
            Text(stringResource(R.string.connection_lost), color = Color(0xFFFFC46B))
    }
}

/**
 * Maps a finished status to its localized result line, inserting the winner's color name for
 * checkmate, resignation and timeout.
 */
@Composable
private fun resultText(state: GameUiState): String {
    // Empty when there is no winner; only the three winner formats use it.
    val winner = state.winner?.let { stringResource(if (it == PieceColor.WHITE) R.string.color_white else R.string.color_black) }.orEmpty()
    return when (state.status) {
        GameStatus.CHECKMATE -> stringResource(R.string.checkmate_winner, winner)
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_FIFTY_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_INSUFFICIENT_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        GameStatus.RESIGNATION -> stringResource(R.string.resignation_winner, winner)
        GameStatus.TIMEOUT -> stringResource(R.string.timeout_winner, winner)
        // Empty text for an ongoing game; GameScreen only calls this after the game is over.
        GameStatus.ONGOING -> ""
    }
}

/**
 * Formats remaining milliseconds as minutes and seconds for the clock line.
 */
private fun clockText(ms: Long): String {
    // Clamps negatives to zero and rounds up to whole seconds, so 1 ms shows as 0:01, 61001 ms
    // gives 62 s, and -500 ms shows as 0:00.
    val sec = (ms.coerceAtLeast(0) + 999) / 1000
    // Minutes are not padded or capped at 59, so 5400 s prints as 90:00, and 62 s prints as 1:02.
    return "%d:%02d".format(sec / 60, sec % 60)
}
