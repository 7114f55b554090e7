/*
 * Holds one immutable GameUiState in a StateFlow for every game mode (against the AI, local
 * two-player, puzzles and networked play), and replaces it with a copy on each change. Starting
 * any mode cancels the previous AI, puzzle and clock jobs and builds a fresh state. Input flows
 * from onSquareClicked through playerMove to applyMove, which updates the board, clock, sound and
 * ply history. The move then leads to an AI search on Dispatchers.Default, a check against the
 * puzzle solution, or a message to the peer. A network session owns a ConnectionManager, a child
 * scope, keys and a listener, and endNetworkSession releases them; incoming moves pass through a
 * ply-ordered buffer so each applies once and in sequence.
 */
package com.example.chessapp.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.audio.SoundManager
import com.example.chessapp.clock.ClockState
import com.example.chessapp.clock.GameClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.GameSaveStore
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.SavedGame
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.mesh.HostingState
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.ConnectionManager
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.TransportLease
import com.example.chessapp.network.TransportOwner
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.security.SessionAuth
import com.example.chessapp.security.TrustResult
import com.example.chessapp.stats.Stats
import com.example.chessapp.sync.SyncCoordinator
import java.security.KeyPair
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Всё, что экраны партии и задач показывают. */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = Board.initial(),
    /** Мой цвет; в игре на одном устройстве — ориентация доски. */
    val myColor: PieceColor = PieceColor.WHITE,
    val aiDifficulty: AiDifficulty = AiDifficulty.MEDIUM,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: List<Move> = emptyList(),
    val lastMove: Move? = null,
    val kingInCheckSquare: Int? = null,
    val pendingPromotion: PendingPromotion? = null,
    val status: GameStatus = GameStatus.ONGOING,
    val resignedSide: PieceColor? = null,
    val timedOutSide: PieceColor? = null,
    val clock: ClockState? = null,
    val aiThinking: Boolean = false,
    val puzzle: Puzzle? = null,
    val puzzleStarted: Boolean = false,
    val puzzleMoveIndex: Int = 0,
    val puzzleAutoMoving: Boolean = false,
    val puzzleFailedAttempt: Boolean = false,
    val puzzleSolutionRevealed: Boolean = false,
    val puzzleSolved: Boolean = false,
    val puzzleHintFrom: Int? = null,
    val isHost: Boolean = false,
    val transportType: TransportType? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val opponentConnected: Boolean = false,
    val opponentProfile: Profile? = null,
    val trust: TrustResult? = null,
    val manualHostAddress: String? = null,
    val reconnecting: Boolean = false,
    val opponentLeft: Boolean = false,
    val chat: List<ChatEntry> = emptyList(),
    val drawOfferSent: Boolean = false,
    val drawOfferReceived: Boolean = false,
    val rematchOfferSent: Boolean = false,
    val rematchOfferReceived: Boolean = false,
) {
    /** Победитель законченной партии; null — ничья или партия идёт. */
    val winner: PieceColor?
        get() = when (status) {
            // After checkmate the side to move is the mated one, so the winner is its opposite.
            // For example, Black to move in a mated position gives WHITE.
            GameStatus.CHECKMATE -> board.sideToMove.opposite()
            // A null resignedSide yields a null winner, which finishGame scores as 0.5.
            GameStatus.RESIGNATION -> resignedSide?.opposite()
            GameStatus.TIMEOUT -> timedOutSide?.opposite()
            else -> null
        }
}

/**
 * Extends AndroidViewModel so it can pass the Application to stores and transports. Most methods
 * read _uiState once into a local and then write a modified copy back.
 */
class GameViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal, so helpers that receive this instance can write state too. Those writes must keep
     * the same replace-the-whole-copy pattern.
     */
    internal val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState

    /**
     * Null while no clock runs. newClock replaces it, so a reference kept from an earlier game
     * points at a stopped clock.
     */
    internal var clock: GameClock? = null
    /**
     * Job launched for the current clock. It is cancelled whenever the clock is replaced or
     * stopped by stopLocalJobs.
     */
    private var clockJob: Job? = null
    private var aiJob: Job? = null
    private var puzzleJob: Job? = null
    /**
     * Kept for playAgain, saveGame and hostNewGame, which need the settings after the game has
     * started.
     */
    private var timeControl = TimeControl.NO_LIMIT

    // --- сетевая партия ---
    private var manager: ConnectionManager? = null
    /**
     * Child scope with its own SupervisorJob. Cancelling it ends every session coroutine without
     * touching viewModelScope, and one failing child does not cancel its siblings.
     */
    private var sessionScope: CoroutineScope? = null
    /**
     * Removal handle returned by addMessageListener; endNetworkSession calls it before the scope
     * is cancelled.
     */
    private var removeListener: (() -> Unit)? = null
    /**
     * Kept so handleNetworkMessage can feed it the current connection state when a waiting host
     * admits its guest.
     */
    private var linkStates: GameViewModelStartVsPlayerNetworkClosure4? = null
    private var peers: KnownPeers? = null
    private var onSyncFrame: ((String) -> Unit)? = null
    /**
     * New for each session. onProfile combines it with the peer's ephemeral key to derive
     * sessionAuth.
     */
    internal var ephemeralKeys: KeyPair? = null
    /**
     * Null until a trusted or first-seen profile carrying an ephemeral key arrives. While it is
     * null, signed frames are dropped and sync frames are not sent.
     */
    internal var sessionAuth: SessionAuth? = null
    internal var reconnectJob: Job? = null
    /**
     * Empty until a network game starts. While it is empty, canMove, resign and offerDraw refuse,
     * and setupClock builds a new clock.
     */
    internal var networkGameId = ""
    /**
     * Number of plies applied in the current network game; the next ply expected from the peer is
     * lastAppliedPly + 1.
     */
    internal var lastAppliedPly = 0
    /**
     * UCI strings of applied moves, where index 0 is ply 1. This list is served back to a peer
     * that asks for missing moves.
     */
    private val moveHistory = mutableListOf<String>()
    /**
     * Moves that arrived ahead of order, keyed by ply, waiting for the gap below them to fill.
     */
    private val pendingMoves = HashMap<Int, String>()

    internal fun getAppContext(): Context? = getApplication<Application>()
    internal fun getKnownPeers(): KnownPeers? = peers

    // ---------------- запуск партий ----------------

    fun startVsAi(difficulty: AiDifficulty, color: PieceColor, tc: TimeControl) =
        startGame(GameMode.VS_AI, Board.initial(), color, tc, difficulty)

    /**
     * The orientation is stored as myColor, but canMove ignores it in local mode, so it only
     * decides how the board is turned.
     */
    fun startLocalGame(tc: TimeControl, orientation: PieceColor) =
        startGame(GameMode.VS_PLAYER_LOCAL, Board.initial(), orientation, tc)

    /** Продолжить сохранённую партию против ИИ; false — сохранения нет. */
    fun continueSavedGame(): Boolean {
        // Without a save this returns false before touching any state.
        val saved = GameSaveStore.load() ?: return false
        // AiDifficulty.valueOf throws if the saved name matches no constant.
        startGame(
            GameMode.VS_AI, Board.fromFen(saved.fen),
            if (saved.myColorWhite) PieceColor.WHITE else PieceColor.BLACK,
            TimeControl.fromSeconds(saved.initialSeconds, saved.incrementSeconds),
            AiDifficulty.valueOf(saved.difficultyName),
        )
        return true
    }

    /** Ещё одна партия с теми же настройками. */
    fun playAgain() {
        val s = _uiState.value
        // The stored timeControl gives the new game its full initial time, not the time left on
        // the old clock.
        startGame(s.mode, Board.initial(), s.myColor, timeControl, s.aiDifficulty)
    }

    private fun startGame(
        mode: GameMode, board: Board, color: PieceColor, tc: TimeControl,
        difficulty: AiDifficulty = AiDifficulty.MEDIUM,
    ) {
        // Old jobs are cancelled before the state is replaced, so no job from the previous game
        // keeps running into the new one.
        stopLocalJobs()
        timeControl = tc
        // withCheck marks the king at once if a loaded FEN is already in check.
        _uiState.value = GameUiState(mode = mode, board = board, myColor = color, aiDifficulty = difficulty)
            .withCheck()
        // The clock starts for the side to move in the loaded position, with the full initial
        // time, because saveGame stores no remaining time.
        newClock(tc)
        // The start position is saved immediately, so a game against the AI can be continued even
        // before the first move.
        if (mode == GameMode.VS_AI) saveGame()
        // If the player took Black, the AI moves first right away.
        triggerAiMoveIfNeeded()
    }

    /**
     * Both references are nulled so setupClock and finishGame see that no clock exists.
     */
    private fun stopLocalJobs() {
        aiJob?.cancel(); puzzleJob?.cancel()
        clockJob?.cancel(); clock?.stop()
        clockJob = null; clock = null
    }

    /** Closure 4 calls this on every connect: a running network game keeps its clock, which closure 4 resumes. */
    internal fun setupClock(tc: TimeControl) {
        // The running clock is kept only when a network game with an id is under way; in the
        // lobby, or on the first connect, a new clock is built.
        if (clock != null && _uiState.value.mode == GameMode.VS_PLAYER_NETWORK && networkGameId.isNotEmpty()) return
        newClock(tc)
    }

    private fun newClock(tc: TimeControl) {
        // The old clock is stopped before the new one starts, so two clocks never tick at once.
        clockJob?.cancel(); clock?.stop()
        val newClock = GameClock(tc, viewModelScope)
        clock = newClock
        newClock.start(_uiState.value.board.sideToMove)
        // The block receives this clock instance rather than the field, so a later replacement
        // does not redirect it.
        clockJob = viewModelScope.launch(block = GameViewModelSetupClockClosure(newClock, this))
    }

    // ---------------- ходы ----------------

    fun onSquareClicked(sq: Int) {
        val s = _uiState.value
        // A rejected click leaves the selection unchanged.
        if (!canMove(s)) return
        val sel = s.selectedSquare
        if (sel != null) {
            // Several entries for one target square means promotion variants of the same pawn
            // move.
            val moves = s.legalTargetsFromSelected.filter { it.to == sq }
            // Any promotion variant parks the move and asks for a piece; choosePromotion then
            // builds the Move.
            if (moves.any { it.promotion != null }) {
                _uiState.value = s.copy(pendingPromotion = PendingPromotion(sel, sq), selectedSquare = null,
                    legalTargetsFromSelected = emptyList())
                return
            }
            // Without promotion there is at most one legal move per from and to pair, so first()
            // is that move.
            if (moves.isNotEmpty()) return playerMove(moves.first())
        }
        val piece = s.board.pieceAt(sq)
        // Clicking one's own piece selects it. Clicking the selected square again, or a square
        // that is not a target, clears the selection; for example, e2 and then e2 again deselects.
        // The test uses sideToMove, so in local play either colour can be selected on its turn.
        _uiState.value = if (piece != null && piece.color == s.board.sideToMove && sq != sel) {
            s.copy(selectedSquare = sq, legalTargetsFromSelected = s.board.legalMovesFrom(sq))
        } else s.copy(selectedSquare = null, legalTargetsFromSelected = emptyList())
    }

    fun choosePromotion(type: PieceType) {
        // Ignored when no promotion is pending, such as a second tap after it has resolved.
        val p = _uiState.value.pendingPromotion ?: return
        _uiState.value = _uiState.value.copy(pendingPromotion = null)
        // playerMove checks legality again, so a type that is not among the legal promotions is
        // dropped.
        playerMove(Move(p.from, p.to, type))
    }

    fun cancelPromotion() {
        _uiState.value = _uiState.value.copy(pendingPromotion = null)
    }

    private fun canMove(s: GameUiState): Boolean {
        // A pending promotion blocks every other click until it is chosen or cancelled.
        if (s.status != GameStatus.ONGOING || s.pendingPromotion != null) return false
        val mine = s.board.sideToMove == s.myColor
        return when (s.mode) {
            // Both sides play on one device, so there is no colour check.
            GameMode.VS_PLAYER_LOCAL -> true
            GameMode.VS_AI -> mine && !s.aiThinking
            GameMode.PUZZLE -> mine && s.puzzleStarted && !s.puzzleAutoMoving && !s.puzzleSolved
            // Network play also needs the game id from GameStartMsg, and a connected opponent who
            // has not left.
            GameMode.VS_PLAYER_NETWORK ->
                mine && s.opponentConnected && !s.reconnecting && !s.opponentLeft && networkGameId.isNotEmpty()
        }
    }

    private fun playerMove(move: Move) {
        val s = _uiState.value
        // Legality is checked again here because choosePromotion reaches this method without going
        // through the click filter.
        if (s.status != GameStatus.ONGOING || !s.board.isLegal(move)) return
        when (s.mode) {
            GameMode.PUZZLE -> puzzleMove(move)
            GameMode.VS_PLAYER_NETWORK -> {
                applyMove(move)
                // Sent after applyMove, so lastAppliedPly already counts this move and the message
                // carries its own ply. White's first move is sent as ply 1.
                sendGameMessage(GameMessage.MoveMsg(networkGameId, lastAppliedPly, move.toUci()))
            }
            else -> {
                applyMove(move)
                // In local mode this returns at once; only VS_AI gets a reply.
                triggerAiMoveIfNeeded()
            }
        }
    }

    /** Делает ход на доске: звук, часы, сохранение, конец партии. */
    private fun applyMove(move: Move) {
        val s = _uiState.value
        // Capture is tested on the old board, before the move removes the piece.
        val capture = s.board.isCapture(move)
        val board = s.board.makeMove(move)
        val status = board.status()
        // The clock is switched for the mover, the old side to move, and only while the game goes
        // on; finishGame stops it otherwise.
        if (status == GameStatus.ONGOING) clock?.onMoveMade(s.board.sideToMove)
        val next = s.copy(
            board = board, lastMove = move, status = status, selectedSquare = null,
            legalTargetsFromSelected = emptyList(), pendingPromotion = null, puzzleHintFrom = null,
        ).withCheck()
        _uiState.value = next
        // Checkmate outranks check, which outranks capture, so a capture that gives check plays
        // the check sound.
        SoundManager.play(
            when {
                status == GameStatus.CHECKMATE -> R.raw.snd_checkmate
                board.isInCheck() -> R.raw.snd_check
                capture -> R.raw.snd_capture
                else -> R.raw.snd_move
            }
        )
        // Only network games keep a ply history, because only peers ask for missing moves.
        if (s.mode == GameMode.VS_PLAYER_NETWORK) {
            moveHistory.add(move.toUci())
            lastAppliedPly = moveHistory.size
        }
        // A finished game goes to scoring. An ongoing game against the AI is autosaved after every
        // ply, the AI's included.
        if (status != GameStatus.ONGOING) finishGame(next)
        else if (s.mode == GameMode.VS_AI) saveGame()
    }

    /**
     * Only the side to move can be in check after a legal move, so only its king is looked up.
     */
    private fun GameUiState.withCheck() =
        copy(kingInCheckSquare = if (board.isInCheck()) board.kingSquare(board.sideToMove) else null)

    /**
     * Only the FEN and the settings are stored; the time left on the clock is not.
     */
    private fun saveGame() {
        val s = _uiState.value
        GameSaveStore.save(
            SavedGame(s.board.toFen(), s.myColor == PieceColor.WHITE, s.aiDifficulty.name,
                timeControl.initialSeconds, timeControl.incrementSeconds)
        )
    }

    /** Итог партии: статистика, рейтинг, сохранение (таймаут считает замыкание часов). */
    private fun finishGame(s: GameUiState) {
        clock?.stop()
        aiJob?.cancel()
        // The score is from myColor's side: a win is 1.0, a loss 0.0 and a draw 0.5.
        val score = when (s.winner) { null -> 0.5; s.myColor -> 1.0; else -> 0.0 }
        when (s.mode) {
            GameMode.VS_AI -> {
                // The exact comparisons with 1.0 and 0.0 hold because score can only be one of the
                // three literals above.
                when (score) { 1.0 -> Stats.recordWinVsAi(); 0.0 -> Stats.recordLossVsAi(); else -> Stats.recordDrawVsAi() }
                // The rating changes against the nominal Elo of the chosen AI level.
                ProfileStore.applyEloDelta(ProfileStore.aiNominalElo(s.aiDifficulty), score)
                // The save is cleared so continueSavedGame cannot resume a finished game.
                GameSaveStore.clear()
            }
            // Without an opponent profile there is no rating change and no friend entry.
            GameMode.VS_PLAYER_NETWORK -> s.opponentProfile?.let {
                ProfileStore.applyEloDelta(it.elo, score)
                recordOpponent(it)
            }
            else -> Unit
        }
    }

    private fun endWith(status: GameStatus, resigned: PieceColor? = null) {
        val s = _uiState.value
        // Only the first ending counts; a later call, such as a resign after mate, does nothing.
        if (s.status != GameStatus.ONGOING) return
        // Draw offers are cleared; timedOutSide is not set here.
        val next = s.copy(status = status, resignedSide = resigned, selectedSquare = null,
            legalTargetsFromSelected = emptyList(), pendingPromotion = null,
            drawOfferSent = false, drawOfferReceived = false)
        _uiState.value = next
        finishGame(next)
    }

    fun resign() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING) return
        if (s.mode == GameMode.VS_PLAYER_NETWORK) {
            // A network resignation needs a started game id.
            if (networkGameId.isEmpty()) return
            sendGameMessage(GameMessage.ResignMsg)
        }
        // In local play the side to move resigns; otherwise the player does. Local play with Black
        // to move gives resignedSide BLACK, so the winner is WHITE.
        endWith(GameStatus.RESIGNATION, if (s.mode == GameMode.VS_PLAYER_LOCAL) s.board.sideToMove else s.myColor)
    }

    private fun triggerAiMoveIfNeeded() {
        val s = _uiState.value
        // Runs only on the AI's turn in an ongoing game against the AI.
        if (s.mode != GameMode.VS_AI || s.status != GameStatus.ONGOING || s.board.sideToMove == s.myColor) return
        _uiState.value = s.copy(aiThinking = true)
        aiJob = viewModelScope.launch {
            // The search runs on Dispatchers.Default with the snapshot s, off the main thread.
            val move = withContext(Dispatchers.Default, GameViewModelTriggerAiMoveIfNeededMoveClosure1x1(s))
            val cur = _uiState.value
            _uiState.value = cur.copy(aiThinking = false)
            // This is an identity check on the board. If a move or a restart replaced the board
            // during the search, the result is dropped, and aiThinking is still cleared.
            if (move != null && cur.board === s.board && cur.status == GameStatus.ONGOING) applyMove(move)
        }
    }

    // ---------------- задачи ----------------

    fun startPuzzle(puzzle: Puzzle) {
        // Puzzles cancel the old jobs and run without a clock.
        stopLocalJobs()
        Stats.setLastPuzzleId(puzzle.id)
        val board = Board.fromFen(puzzle.fen)
        // myColor is the side to move in the FEN, so the solver plays whichever colour moves
        // first.
        _uiState.value = GameUiState(mode = GameMode.PUZZLE, board = board, myColor = board.sideToMove, puzzle = puzzle)
            .withCheck()
    }

    fun beginPuzzle() {
        // Moves stay blocked until this is called, because canMove checks puzzleStarted.
        _uiState.value = _uiState.value.copy(puzzleStarted = true)
    }

    /** С начала: исходная позиция задачи, попытка заново. */
    fun resetPuzzleAttempt() {
        val s = _uiState.value
        val puzzle = s.puzzle ?: return
        // Cancels any pending auto-reply so it cannot land on the reset board.
        puzzleJob?.cancel()
        // The fresh state clears the index, hint, failure and solved flags, and skips the start
        // step.
        _uiState.value = GameUiState(mode = GameMode.PUZZLE, board = Board.fromFen(puzzle.fen), myColor = s.myColor,
            puzzle = puzzle, puzzleStarted = true).withCheck()
    }

    fun showPuzzleHint() {
        val s = _uiState.value
        // The hint covers the next expected move. An index past the end gives no hint.
        val uci = s.puzzle?.solutionUci?.getOrNull(s.puzzleMoveIndex) ?: return
        // Only the from-square is shown, and applyMove clears it.
        _uiState.value = s.copy(puzzleHintFrom = Move.fromUci(uci)?.from)
    }

    fun revealPuzzleSolution() {
        _uiState.value = _uiState.value.copy(puzzleSolutionRevealed = true)
    }

    private fun puzzleMove(move: Move) {
        val s = _uiState.value
        val solution = s.puzzle?.solutionUci ?: return
        // Moves are compared as UCI strings, so the right move with a different promotion piece
        // counts as wrong.
        if (solution.getOrNull(s.puzzleMoveIndex) != move.toUci()) {
            // Неверный ход не делается: остаётся та же позиция.
            _uiState.value = s.copy(puzzleFailedAttempt = true, selectedSquare = null,
                legalTargetsFromSelected = emptyList())
            return
        }
        applyMove(move)
        // Moves the index past the player's move; the puzzle is solved if that move was the last
        // one.
        advancePuzzle(solution)
        if (_uiState.value.puzzleSolved) return
        // The flag blocks input through canMove during the delay.
        _uiState.value = _uiState.value.copy(puzzleAutoMoving = true)
        puzzleJob = viewModelScope.launch {
            delay(PUZZLE_REPLY_DELAY_MS)
            // Read after the advance, so this is the opponent's reply. The index is in range
            // because puzzleSolved was false.
            val reply = Move.fromUci(solution[_uiState.value.puzzleMoveIndex])
            // A reply that cannot be parsed or is illegal is skipped, but the index still
            // advances.
            if (reply != null && _uiState.value.board.isLegal(reply)) applyMove(reply)
            _uiState.value = _uiState.value.copy(puzzleAutoMoving = false)
            // With three solution moves, the player's move makes the index 1, the reply makes it
            // 2, and the player's last move makes it 3, which solves the puzzle.
            advancePuzzle(solution)
        }
    }

    private fun advancePuzzle(solution: List<String>) {
        val s = _uiState.value
        val index = s.puzzleMoveIndex + 1
        _uiState.value = s.copy(puzzleMoveIndex = index, puzzleFailedAttempt = false,
            puzzleSolutionRevealed = false, puzzleSolved = index >= solution.size)
    }

    // ---------------- сетевая партия ----------------

    /** Хост ждёт соперника, гость подключается к [target] (адрес BLE или LAN "host:port"). */
    fun startVsPlayerNetwork(isHost: Boolean, type: TransportType, tc: TimeControl, target: String? = null) {
        // Any earlier session is closed first. The global calls that follow pair with the release
        // calls in endNetworkSession.
        endNetworkSession()
        stopLocalJobs()
        val ctx = getApplication<Application>()
        TransportLease.acquire(TransportOwner.GAME)
        ActiveSession.markGameStarted()
        Transports.releaseForGame()
        if (isHost) HostingState.startWaiting()
        timeControl = tc
        // Cleared so setupClock builds a fresh clock and canMove refuses moves until GameStartMsg
        // arrives.
        networkGameId = ""
        resetPlies()
        peers = KnownPeers(ctx)
        ephemeralKeys = DeviceKeys.generateEphemeral()
        // The state starts over, and no clock exists until a connection comes up.
        _uiState.value = GameUiState(mode = GameMode.VS_PLAYER_NETWORK, isHost = isHost, transportType = type)

        // The parent is viewModelScope's job, so clearing the ViewModel also cancels this scope.
        val scope = CoroutineScope(viewModelScope.coroutineContext + SupervisorJob(viewModelScope.coroutineContext[Job]))
        sessionScope = scope
        val transport = if (type == TransportType.LAN) Transports.lan(ctx) else Transports.ble(ctx)
        val m = ConnectionManager(scope, listOf(transport))
        manager = m
        // Each message is handled in its own coroutine on Dispatchers.Main, so
        // handleNetworkMessage runs on the main thread alongside UI calls.
        removeListener = m.addMessageListener { msg -> scope.launch(Dispatchers.Main) { handleNetworkMessage(msg) } }
        scope.launch(block = GameViewModelStartVsPlayerNetworkClosure3x1(m, this))
        // Kept in linkStates as well as launched, so handleNetworkMessage can reach it.
        val states = GameViewModelStartVsPlayerNetworkClosure4(m, this, AtomicReference(false), tc)
        linkStates = states
        scope.launch(block = states)
        // The host listens. A guest connects to target, or discovers a host when target is null,
        // which is how startReconnectGrace retries.
        if (isHost) m.startHosting() else m.startDiscoveryAndConnect(target)
        if (isHost && type == TransportType.LAN) scope.launch(block = GameViewModelStartVsPlayerNetworkClosure5(transport, this))
        // Started last, once manager and the listeners exist.
        SyncCoordinator(ctx, this, scope).start()
    }

    private fun resetPlies() {
        // The plies of the new game start again at 1.
        moveHistory.clear(); pendingMoves.clear(); lastAppliedPly = 0
    }

    internal fun sendGameMessage(message: GameMessage) {
        // Does nothing when no session is open.
        manager?.send(message)
    }

    /** Новая партия сетевой сессии (первая или реванш), часы по контролю хоста. */
    private fun beginNetworkGame(gameId: String, color: PieceColor, tc: TimeControl) {
        networkGameId = gameId
        timeControl = tc
        resetPlies()
        val s = _uiState.value
        // Board, status, offers and puzzle fields start fresh. Connection, opponent, trust, manual
        // address and chat carry over into the new game.
        _uiState.value = GameUiState(
            mode = GameMode.VS_PLAYER_NETWORK, myColor = color, isHost = s.isHost, transportType = s.transportType,
            connectionState = s.connectionState, opponentConnected = s.opponentConnected,
            opponentProfile = s.opponentProfile, trust = s.trust, manualHostAddress = s.manualHostAddress, chat = s.chat,
        )
        // Every game of the session restarts the clock with the host's time control.
        newClock(tc)
        // A started game means the host no longer waits.
        HostingState.stopWaiting()
    }

    private fun hostNewGame(color: PieceColor) {
        // A fresh UUID, so moves of the previous game fail the gameId checks and are ignored.
        beginNetworkGame(UUID.randomUUID().toString(), color, timeControl)
        // The host's colour is sent; the guest takes the opposite one.
        sendGameMessage(GameMessage.GameStartMsg(networkGameId, color == PieceColor.WHITE,
            timeControl.initialSeconds, timeControl.incrementSeconds))
    }

    private fun handleNetworkMessage(msg: GameMessage) {
        val s = _uiState.value
        // Messages arriving after the session ended, or after a switch to another mode, are
        // ignored.
        if (s.mode != GameMode.VS_PLAYER_NETWORK || manager == null) return
        when (msg) {
            is GameMessage.ProfileMsg -> if (!msg.mesh) {
                // Гость ждущего хоста впущен своим профилем: с этой минуты связь — соперник.
                if (HostingState.isWaitingForOpponent) {
                    HostingState.stopWaiting()
                    // The current link state is fed in again now that the guest counts as the
                    // opponent.
                    linkStates?.onState(manager!!.connectionState.value)
                }
                onProfile(msg)
            }
            is GameMessage.GameStartMsg -> if (!s.isHost) beginNetworkGame(
                msg.gameId, if (msg.hostColorWhite) PieceColor.BLACK else PieceColor.WHITE,
                TimeControl.fromSeconds(msg.initialSeconds, msg.incrementSeconds),
            )
            is GameMessage.MoveMsg -> if (msg.gameId == networkGameId) {
                // Gap detection: with lastAppliedPly 4 and an incoming ply 7, plies from 5 on are
                // requested, and ply 7 is still buffered.
                if (msg.ply > lastAppliedPly + 1) {
                    sendGameMessage(GameMessage.RequestMovesMsg(networkGameId, lastAppliedPly + 1))
                }
                bufferMoves(msg.ply, listOf(msg.uci))
            }
            is GameMessage.RequestMovesMsg -> if (msg.gameId == networkGameId && msg.fromPly >= 1) {
                // drop(fromPly - 1) skips the earlier plies. fromPly 5 skips four entries and
                // sends plies 5 onward, and the batch is empty if the peer is ahead.
                sendGameMessage(GameMessage.MovesBatchMsg(networkGameId, msg.fromPly, moveHistory.drop(msg.fromPly - 1)))
            }
            is GameMessage.MovesBatchMsg -> if (msg.gameId == networkGameId) bufferMoves(msg.fromPly, msg.ucis)
            is GameMessage.ChatMsg -> _uiState.value = s.copy(chat = s.chat + ChatEntry(msg.text, msg.imageBase64, false, System.currentTimeMillis()))
            is GameMessage.ResignMsg -> endWith(GameStatus.RESIGNATION, s.myColor.opposite())
            is GameMessage.DrawOfferMsg -> if (s.status == GameStatus.ONGOING) _uiState.value = s.copy(drawOfferReceived = true)
            is GameMessage.DrawAnswerMsg -> {
                _uiState.value = s.copy(drawOfferSent = false)
                // An accept ends the game only if an offer was really sent; otherwise only the
                // flag is cleared.
                if (msg.accepted && s.drawOfferSent) endWith(GameStatus.DRAW_AGREEMENT)
            }
            is GameMessage.RematchOfferMsg -> _uiState.value = s.copy(rematchOfferReceived = true)
            is GameMessage.RematchAnswerMsg -> {
                _uiState.value = s.copy(rematchOfferSent = false)
                // Only the host starts the rematch, with the colours swapped; the guest waits for
                // GameStartMsg.
                if (msg.accepted && s.rematchOfferSent && s.isHost) hostNewGame(s.myColor.opposite())
            }
            is GameMessage.LeaveMsg -> {
                // The clock is paused rather than stopped.
                clock?.pause()
                _uiState.value = s.copy(opponentLeft = true, reconnecting = false)
            }
            is GameMessage.SignedMsg -> onSigned(msg)
            else -> Unit
        }
    }

    /** Ходы по номерам полуходов: пришедшие раньше ждут в буфере, пока не подойдёт их очередь. */
    private fun bufferMoves(fromPly: Int, ucis: List<String>) {
        // Plies at or below lastAppliedPly are dropped, so duplicates and resent batches apply
        // once. A repeat of a buffered ply overwrites its entry.
        ucis.forEachIndexed { i, uci -> if (fromPly + i > lastAppliedPly) pendingMoves[fromPly + i] = uci }
        // Entries are walked in the comparator's order.
        for ((ply, uci) in pendingMoves.entries.sortedWith(GameViewModelHandleNetworkMessageInlinedSortedByClosure())) {
            // The walk stops at the first gap, and later plies stay buffered.
            if (ply != lastAppliedPly + 1) break
            // The entry is removed before it is checked, so a rejected move does not stay in the
            // buffer.
            pendingMoves.remove(ply)
            val move = Move.fromUci(uci)
            val s = _uiState.value
            if (move == null || s.status != GameStatus.ONGOING || !s.board.isLegal(move)) {
                NetworkLog.log("GAME", "Ход $ply отклонён: $uci")
                break
            }
            // applyMove raises lastAppliedPly, so the next pass expects the following ply.
            applyMove(move)
        }
    }

    private fun onProfile(msg: GameMessage.ProfileMsg) {
        // Without peers no session is open, so the profile is ignored.
        val kp = peers ?: return
        // A blank key or signature is passed as null.
        val trust = kp.verifyAndRemember(
            msg.userId, msg.publicKey.takeIf { it.isNotBlank() },
            kp.profilePayload(msg.userId, msg.name, msg.elo, msg.avatarBase64, msg.backgroundBase64, msg.ephemeralKey),
            msg.signature.takeIf { it.isNotBlank() },
        )
        val keys = ephemeralKeys
        // Keys are derived only for a trusted or first-seen peer when both ephemeral keys exist.
        // Other results leave sessionAuth as it was.
        if ((trust == TrustResult.TRUSTED || trust == TrustResult.FIRST_SEEN) && keys != null && msg.ephemeralKey.isNotBlank()) {
            // If no shared secret comes back, sessionAuth is left unchanged.
            DeviceKeys.sharedSecretWith(keys, msg.ephemeralKey)?.let { sessionAuth = SessionAuth(it) }
        }
        val opponent = Profile(msg.userId, msg.name, msg.elo, msg.avatarBase64, msg.backgroundBase64, true)
        _uiState.value = _uiState.value.copy(opponentProfile = opponent, trust = trust)
        recordOpponent(opponent)
        PresenceTracker(getApplication()).markSeen(msg.userId)
        // The host starts the first game once, taking White; later profiles arrive with the id
        // already set and start nothing.
        if (_uiState.value.isHost && networkGameId.isEmpty()) hostNewGame(PieceColor.WHITE)
    }

    private fun recordOpponent(p: Profile) {
        FriendsStore.recordOpponent(
            FriendEntry(userId = p.userId, name = p.name, elo = p.elo, avatarBase64 = p.avatarBase64,
                backgroundBase64 = p.backgroundBase64, lastPlayedMs = System.currentTimeMillis())
        )
    }

    private fun onSigned(msg: GameMessage.SignedMsg) {
        val auth = sessionAuth ?: return
        // Because || short-circuits, acceptSeq is reached only after the tag verifies, so a bad
        // tag consumes no sequence number.
        if (!auth.verify("${msg.seq}|${msg.inner}", msg.tag) || !auth.acceptSeq(msg.seq)) {
            NetworkLog.log("GAME", "Кадр с неверной меткой или повтор отклонён")
            return
        }
        try {
            (GameMessage.fromJson(msg.inner) as? GameMessage.SyncMsg)?.let { onSyncFrame?.invoke(it.frameJson) }
        } catch (_: Exception) { }
    }

    // --- для SyncCoordinator ---
    fun sendSyncFrame(frameJson: String) {
        // Without session authentication the frame is not sent.
        val auth = sessionAuth ?: return
        val inner = GameMessage.SyncMsg(frameJson).toJson()
        // The same "seq|inner" string that onSigned verifies is tagged here.
        val seq = auth.nextSeq()
        // If tag returns null nothing is sent, although a sequence number was already taken.
        auth.tag("$seq|$inner")?.let { sendGameMessage(GameMessage.SignedMsg(inner, it, seq)) }
    }

    fun setOnSyncFrame(handler: (String) -> Unit) { onSyncFrame = handler }
    fun isConnected(): Boolean = _uiState.value.connectionState == ConnectionState.CONNECTED
    fun isAuthenticated(): Boolean = sessionAuth != null

    // --- чат, ничья, реванш, выход ---
    fun sendChatText(text: String) = sendChat(text, null)
    fun sendChatImage(imageBase64: String) = sendChat(null, imageBase64)

    private fun sendChat(text: String?, image: String?) {
        // Needs non-blank text or an image; an image with no text passes.
        if (text.isNullOrBlank() && image == null) return
        sendGameMessage(GameMessage.ChatMsg(text, image))
        val s = _uiState.value
        // The local echo is marked as this player's own entry and is added even when no session
        // sends it.
        _uiState.value = s.copy(chat = s.chat + ChatEntry(text, image, true, System.currentTimeMillis()))
    }

    fun offerDraw() {
        val s = _uiState.value
        // Only one offer can be outstanding, and only in a started game.
        if (s.status != GameStatus.ONGOING || s.drawOfferSent || networkGameId.isEmpty()) return
        sendGameMessage(GameMessage.DrawOfferMsg)
        _uiState.value = s.copy(drawOfferSent = true)
    }

    fun answerDraw(accepted: Boolean) {
        // Answers only an offer that was actually received.
        if (!_uiState.value.drawOfferReceived) return
        sendGameMessage(GameMessage.DrawAnswerMsg(accepted))
        _uiState.value = _uiState.value.copy(drawOfferReceived = false)
        if (accepted) endWith(GameStatus.DRAW_AGREEMENT)
    }

    fun offerRematch() {
        // No status check, so a rematch can be offered at any point.
        sendGameMessage(GameMessage.RematchOfferMsg)
        _uiState.value = _uiState.value.copy(rematchOfferSent = true)
    }

    fun answerRematch(accepted: Boolean) {
        val s = _uiState.value
        if (!s.rematchOfferReceived) return
        sendGameMessage(GameMessage.RematchAnswerMsg(accepted))
        _uiState.value = s.copy(rematchOfferReceived = false)
        // An accepting host starts the rematch; an accepting guest waits for GameStartMsg.
        if (accepted && s.isHost) hostNewGame(s.myColor.opposite())
    }

    /** Выход из партии в меню: сетевая сессия закрывается, партия против ИИ остаётся сохранённой. */
    fun leaveGame() {
        // The captured m limits the delayed close to this session: if a new session replaced
        // manager within the delay, it is left alone.
        val m = manager
        if (m != null) {
            sendGameMessage(GameMessage.LeaveMsg)
            // The link closes once the message has had time to go out.
            viewModelScope.launch { delay(LEAVE_SEND_MS); if (manager === m) endNetworkSession() }
        }
        // Runs at once, before the delayed close. Nothing here clears GameSaveStore, so a game
        // against the AI stays saved.
        stopLocalJobs()
    }

    /** Соперник пропал посреди партии: ждём переподключения, иначе считаем, что он ушёл. */
    internal fun startReconnectGrace() {
        // Without a session there is nothing to wait for.
        val m = manager ?: return
        val s = _uiState.value
        if (!s.opponentConnected) {
            // Соединения ещё не было — ждать нечего.
            _uiState.value = s.copy(reconnecting = false)
            return
        }
        // Only one grace job runs at a time.
        if (reconnectJob?.isActive == true) return
        // Launched in sessionScope, so ending the session cancels the wait.
        reconnectJob = sessionScope?.launch {
            val deadline = System.currentTimeMillis() + RECONNECT_GRACE_MS
            // The host re-listens once. The guest retries every 3 s while it is not already
            // connecting, about 10 tries within the 30 s grace.
            if (s.isHost) m.startHosting()
            while (System.currentTimeMillis() < deadline) {
                if (!s.isHost && m.connectionState.value != ConnectionState.CONNECTING) m.startDiscoveryAndConnect(null)
                delay(RECONNECT_RETRY_MS)
            }
            // When the deadline passes, the opponent counts as gone.
            _uiState.value = _uiState.value.copy(reconnecting = false, opponentLeft = true)
            endNetworkSession()
        }
    }

    /** Закрывает сетевую сессию и отпускает всё, что она держала. */
    internal fun endNetworkSession() {
        // Clearing manager first makes a second call return at once, and makes
        // handleNetworkMessage ignore late messages.
        val m = manager ?: return
        manager = null
        reconnectJob?.cancel(); reconnectJob = null
        // The listener is removed before its scope is cancelled.
        removeListener?.invoke(); removeListener = null; linkStates = null
        sessionScope?.cancel(); sessionScope = null
        m.disconnect()
        // The clock is paused rather than stopped, so the remaining times stay visible.
        clock?.pause()
        onSyncFrame = null; sessionAuth = null; ephemeralKeys = null; peers = null
        HostingState.stopWaiting()
        ActiveSession.markGameEnded()
        TransportLease.release(TransportOwner.GAME)
        Transports.resumeDiscovery(getApplication())
        // opponentLeft is set on every teardown, including a normal leave.
        _uiState.value = _uiState.value.copy(connectionState = ConnectionState.DISCONNECTED, reconnecting = false, opponentLeft = true)
    }

    override fun onCleared() {
        // The session is closed first, then local jobs and the clock.
        endNetworkSession()
        stopLocalJobs()
    }

    private companion object {
        /**
         * The delay before the puzzle's scripted reply.
         */
        const val PUZZLE_REPLY_DELAY_MS = 500L
        /**
         * Grace for an opponent who dropped mid-game, measured from when waiting starts.
         */
        const val RECONNECT_GRACE_MS = 30_000L
        /**
         * Pause between guest reconnect attempts inside the grace window.
         */
        const val RECONNECT_RETRY_MS = 3_000L
        /**
         * Time LeaveMsg gets to go out before the link is closed.
         */
        const val LEAVE_SEND_MS = 500L
    }
}
