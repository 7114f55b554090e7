/*
 * Tracks both sides' remaining time in a StateFlow and charges elapsed real time to the running
 * side whenever settle runs: on start, pause, each move and every ticker wake-up. The caller
 * starts the first side and calls onMoveMade after each move to add the increment and hand the
 * clock over. At game end the caller calls stop, after which start and onMoveMade are ignored.
 * Every mutating method synchronizes on the clock, so the ticker coroutine and callers never
 * settle at the same time.
 */
package com.example.chessapp.clock

import android.os.SystemClock
import com.example.chessapp.engine.PieceColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Шахматные часы. Пока идут, корутина в [scope] каждые ~100 мс списывает время идущей стороны
 * (по SystemClock.elapsedRealtime) и ставит flagged, когда оно кончается. NO_LIMIT не тикает.
 */
class GameClock(val timeControl: TimeControl, private val scope: CoroutineScope) {
    private val initialMs = timeControl.initialSeconds * 1000L
    private val _state = MutableStateFlow(ClockState(initialMs, initialMs, null, null, timeControl.isUnlimited))
    val state: StateFlow<ClockState> = _state.asStateFlow()

    private var ticker: Job? = null
    private var lastTick = 0L
    private var stopped = false

    /** Run [side]'s clock. */
    @Synchronized
    fun start(side: PieceColor) {
        if (stopped || _state.value.flagged != null) return
        // Charges time to whichever side was running before the switch.
        settle()
        lastTick = SystemClock.elapsedRealtime()
        _state.value = _state.value.copy(running = side)
        // Unlimited clocks never get a ticker; a live ticker is reused.
        if (!timeControl.isUnlimited && ticker?.isActive != true) {
            ticker = scope.launch {
                while (isActive) {
                    delay(TICK_MS)
                    settle()
                }
            }
        }
    }

    @Synchronized
    fun pause() {
        settle()
        ticker?.cancel()
        ticker = null
        _state.value = _state.value.copy(running = null)
    }

    /** Adds [mover]'s increment and starts the other side. */
    @Synchronized
    fun onMoveMade(mover: PieceColor) {
        if (stopped || _state.value.flagged != null) return
        settle()
        val inc = timeControl.incrementSeconds * 1000L
        val s = _state.value
        // With BLITZ_3_2, white at 60_000 ms who moves is credited with 62_000.
        _state.value = if (mover == PieceColor.WHITE) s.copy(whiteMs = s.whiteMs + inc) else s.copy(blackMs = s.blackMs + inc)
        start(mover.opposite())
    }

    /** Pauses for good and cancels the ticker. */
    @Synchronized
    fun stop() {
        pause()
        stopped = true
    }

    /** Списывает время, прошедшее с прошлого тика, с идущей стороны. */
    @Synchronized
    private fun settle() {
        val s = _state.value
        val side = s.running ?: return
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic and keeps counting through device sleep.
        val spent = now - lastTick
        lastTick = now
        if (s.unlimited) return
        val left = (if (side == PieceColor.WHITE) s.whiteMs else s.blackMs) - spent
        val next = if (side == PieceColor.WHITE) s.copy(whiteMs = maxOf(0L, left)) else s.copy(blackMs = maxOf(0L, left))
        // At zero the side is flagged and the clock stops running; the checks in start and
        // onMoveMade keep it stopped.
        _state.value = if (left > 0) next else {
            ticker?.cancel()
            ticker = null
            next.copy(running = null, flagged = side)
        }
    }

    private companion object {
        const val TICK_MS = 100L
    }
}
