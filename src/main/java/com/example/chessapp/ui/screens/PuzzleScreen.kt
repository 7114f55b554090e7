/*
 * Renders the puzzle held in the view model's UI state and turns each user action into a view
 * model call: board taps, start, restart after a wrong move, hint, reveal and promotion choice.
 * Every visible element is derived from state flags that the view model changes in response to
 * these calls: started, auto-moving, solved, failed attempt, solution revealed and pending
 * promotion. Once the puzzle is solved, the next one is looked up by the current id plus one and
 * handed to the caller through onNextPuzzle.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.chessapp.R
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameViewModel

/**
 * Top-level label lambdas keep a single instance per button across recompositions.
 */
internal val puzzleStartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_start), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val puzzleRestartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_restart), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val puzzleNextLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_next), color = Color.White, style = MaterialTheme.typography.titleMedium)
}

internal val puzzleHintLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_hint), color = Color.White)
}

internal val puzzleShowSolutionLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.puzzle_show_solution), color = Color.White)
}

/**
 * Screen for solving the puzzle held in the [GameViewModel]'s UI state. When the puzzle is
 * solved, offers the next puzzle from [PuzzleRepository] via [onNextPuzzle].
 */
@Composable
fun PuzzleSolveScreen(
    viewModel: GameViewModel,
    onBack: () -> Unit,
    onNextPuzzle: (Puzzle) -> Unit,
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    // May be null. In that case the title falls back to a resource string and the rating card and
    // next-puzzle lookup are skipped, but the board still renders from state.
    val puzzle = state.puzzle

    GlassScaffold(
        title = puzzle?.title ?: stringResource(R.string.puzzle_title_fallback),
        onBack = onBack,
    ) {
        if (puzzle != null) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.puzzle_rating, puzzle.rating),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = stringResource(
                        if (state.myColor == PieceColor.WHITE) R.string.puzzle_find_best_white
                        else R.string.puzzle_find_best_black,
                    ),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // The check highlight is computed only when the board reports check, and then it marks the
        // king of the side to move. The board is flipped when playing black. Taps are accepted
        // only after start, outside the opponent's automatic reply, before the puzzle is solved
        // and while no promotion choice is open. The tap lambda is remembered per view model so it
        // stays one instance.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            kingInCheckSquare = state.board.takeIf { it.isInCheck() }?.kingSquare(state.board.sideToMove),
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = remember(viewModel) { { sq -> viewModel.onSquareClicked(sq) } },
            lastMove = state.lastMove,
            hintSquare = state.puzzleHintFrom,
            interactionEnabled = state.puzzleStarted && !state.puzzleAutoMoving &&
                !state.puzzleSolved && state.pendingPromotion == null,
        )

        // The order of cases matters. A solved puzzle hides the label even if other flags are
        // still set, and an unstarted puzzle shows the start prompt before auto-moving is checked.
        val turnLabel: String? = when {
            state.puzzleSolved -> null
            !state.puzzleStarted -> stringResource(R.string.puzzle_press_start)
            state.puzzleAutoMoving -> stringResource(R.string.opponent_turn)
            else -> stringResource(R.string.your_turn)
        }
        turnLabel?.let {
            Text(it, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }

        // The start button exists only until puzzleStarted becomes true.
        if (!state.puzzleStarted) {
            GlassButton(
                onClick = remember(viewModel) { { viewModel.beginPuzzle() } },
                modifier = Modifier.fillMaxWidth(),
            ) { puzzleStartLabel() }
        }

        // The wrong-move message and the restart button appear together. Restart hands the reset
        // to the view model rather than changing state here.
        if (state.puzzleFailedAttempt) {
            Text(
                stringResource(R.string.puzzle_wrong_move),
                color = MaterialTheme.colorScheme.error,
            )
            GlassButton(
                onClick = remember(viewModel) { { viewModel.resetPuzzleAttempt() } },
                modifier = Modifier.fillMaxWidth(),
            ) { puzzleRestartLabel() }
        }

        // After giving up: surface what was supposed to be played.
        if (state.puzzleSolutionRevealed && !state.puzzleSolved) {
            // The expected move is the solution entry at the current move index. getOrNull returns
            // null when the index is past the end, for example index 3 of a three-move list, or
            // when there is no puzzle, and the unavailable text is shown instead.
            val best = puzzle?.solutionUci?.getOrNull(state.puzzleMoveIndex)
            Text(
                text = best?.let { stringResource(R.string.puzzle_solution_prefix, it) }
                    ?: stringResource(R.string.puzzle_solution_unavailable),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (state.puzzleSolved) {
            Text(
                stringResource(R.string.puzzle_solved),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
            // The next button appears only when the repository returns a puzzle for the current id
            // plus one; for example, after puzzle 41 it looks up 42. If no such id exists, the
            // solved text stands alone. The click lambda is keyed on the callback and the found
            // puzzle, so it is rebuilt when either changes.
            puzzle?.let { current ->
                PuzzleRepository.byId(context, current.id + 1)?.let { next ->
                    GlassButton(
                        onClick = remember(onNextPuzzle, next) { { onNextPuzzle(next) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { puzzleNextLabel() }
                }
            }
        }

        // Hint and Reveal only make sense while the line is still in progress.
        if (state.puzzleStarted && !state.puzzleSolved) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons stay visible during the opponent's automatic move but are disabled
                // until it ends.
                GlassOutlinedButton(
                    onClick = remember(viewModel) { { viewModel.showPuzzleHint() } },
                    modifier = Modifier.weight(1f),
                    enabled = !state.puzzleAutoMoving,
                ) { puzzleHintLabel() }
                GlassOutlinedButton(
                    onClick = remember(viewModel) { { viewModel.revealPuzzleSolution() } },
                    modifier = Modifier.weight(1f),
                    enabled = !state.puzzleAutoMoving,
                ) { puzzleShowSolutionLabel() }
            }
        }
    }

    // Placed outside the scaffold content, so the dialog shows over the screen whenever a
    // promotion is pending, while the board is locked. The method references are remembered per
    // view model so the dialog gets stable callbacks.
    state.pendingPromotion?.let {
        PromotionDialog(
            sideToMove = state.board.sideToMove,
            onPick = remember(viewModel) { viewModel::choosePromotion },
            onCancel = remember(viewModel) { viewModel::cancelPromotion },
        )
    }
}
