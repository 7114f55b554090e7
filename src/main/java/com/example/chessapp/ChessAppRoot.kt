/*
 * Runs the whole app as one composable that switches screens by changing a single saved AppScreen
 * value, with no navigation library. Each screen that starts play first calls the matching start
 * method on the shared GameViewModel and only then switches to GAME or PUZZLE, so the game screen
 * opens on a session that already exists. Back presses on any screen other than the menu and the
 * game return to HOME. A background mesh service is started each time the root enters composition.
 */
package com.example.chessapp

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.stats.Stats
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PermissionsScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.theme.ChessTheme
import com.example.chessapp.viewmodel.GameViewModel

/** Экраны приложения; переходы — простой сменой состояния. */
private enum class AppScreen { HOME, VS_AI_SETUP, LOCAL_SETUP, CONNECTION, PUZZLE, GAME, ACCOUNT, FRIENDS, SETTINGS }

@Composable
fun ChessAppRoot() {
    val context = LocalContext.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so every screen
    // below reads and drives the same GameViewModel across recompositions.
    val viewModel: GameViewModel = viewModel()
    // rememberSaveable keeps the current screen across activity recreation, such as rotation; it
    // starts on HOME.
    var screen by rememberSaveable { mutableStateOf(AppScreen.HOME) }
    val home = { screen = AppScreen.HOME }
    // The connection and friends screens both use this: it starts a client session toward target
    // over the chosen transport, then opens the game.
    val join = { type: TransportType, tc: TimeControl, target: String ->
        viewModel.startVsPlayerNetwork(isHost = false, type = type, tc = tc, target = target)
        screen = AppScreen.GAME
    }

    // Сервис сам проверяет, готов ли хоть один канал связи.
    LaunchedEffect(Unit) { MeshService.start(context) }
    // Из партии назад уводит сам экран партии (он закрывает сессию).
    BackHandler(enabled = screen != AppScreen.HOME && screen != AppScreen.GAME, onBack = home)

    ChessTheme {
        when (screen) {
            // Continue switches to GAME only when continueSavedGame returns true, so with nothing
            // to resume the menu stays put.
            AppScreen.HOME -> MainMenuScreen(
                onVsAi = { screen = AppScreen.VS_AI_SETUP },
                onLocalPlay = { screen = AppScreen.LOCAL_SETUP },
                onNearby = { screen = AppScreen.CONNECTION },
                onPuzzles = {
                    val puzzle = PuzzleRepository.byId(context, Stats.lastPuzzleId())
                        ?: PuzzleRepository.load(context).firstOrNull()
                    if (puzzle != null) {
                        // The puzzle stored under Stats.lastPuzzleId is tried first, then the
                        // first puzzle in the repository; when both are missing nothing starts and
                        // the menu remains.
                        viewModel.startPuzzle(puzzle)
                        screen = AppScreen.PUZZLE
                    }
                },
                onAccount = { screen = AppScreen.ACCOUNT },
                onContinue = { if (viewModel.continueSavedGame()) screen = AppScreen.GAME },
                onFriends = { screen = AppScreen.FRIENDS },
                onSettings = { screen = AppScreen.SETTINGS },
            )
            AppScreen.VS_AI_SETUP -> VsAiSetupScreen(onBack = home) { difficulty, color, tc ->
                viewModel.startVsAi(difficulty, color, tc)
                screen = AppScreen.GAME
            }
            AppScreen.LOCAL_SETUP -> LocalPlaySetupScreen(onBack = home) { tc, orientation ->
                viewModel.startLocalGame(tc, orientation)
                screen = AppScreen.GAME
            }
            AppScreen.CONNECTION -> ConnectionScreen(
                bleTransport = Transports.ble(context),
                lanTransport = Transports.lan(context),
                onStartHost = { type, tc ->
                    viewModel.startVsPlayerNetwork(isHost = true, type = type, tc = tc)
                    screen = AppScreen.GAME
                },
                onJoin = join,
                onBack = home,
            )
            // Next puzzle restarts the view model on the new puzzle while the screen stays PUZZLE.
            AppScreen.PUZZLE -> PuzzleSolveScreen(viewModel, onBack = home, onNextPuzzle = viewModel::startPuzzle)
            AppScreen.GAME -> GameScreen(viewModel, onExit = home)
            AppScreen.ACCOUNT -> AccountScreen(onBack = home)
            // Joining a friend always uses BLITZ_5_0 and picks Bluetooth or LAN from the flag the
            // screen passes.
            AppScreen.FRIENDS -> FriendsScreen(
                onBack = home,
                onJoinGame = { address, viaBluetooth ->
                    join(if (viaBluetooth) TransportType.BLUETOOTH else TransportType.LAN, TimeControl.BLITZ_5_0, address)
                },
                onHomeClick = home,
                onSettingsClick = { screen = AppScreen.SETTINGS },
            )
            // The settings entry shows the permissions screen.
            AppScreen.SETTINGS -> PermissionsScreen(onBack = home)
        }
    }
}
