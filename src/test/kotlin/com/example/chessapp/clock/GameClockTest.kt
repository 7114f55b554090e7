/*
 * Checks GameClock by moving time forward on Robolectric's main looper and comparing the whole
 * ClockState after each step. The clock runs its coroutines in a MainScope on that looper. Each
 * advance therefore moves SystemClock and also wakes the clock's pending delays. tearDown cancels
 * the scope so that no ticking carries over into the next test.
 */
package com.example.chessapp.clock

import android.os.Looper
import com.example.chessapp.engine.PieceColor
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Время двигает главный Looper Robolectric: он же сдвигает SystemClock и будит delay(). */
@RunWith(RobolectricTestRunner::class)
class GameClockTest {
    /**
     * MainScope dispatches on the main looper, which is the looper advance() drives, so the clock
     * only ticks while a test idles it.
     */
    private val scope = MainScope()

    @After
    fun tearDown() = scope.cancel()

    /**
     * idleFor runs every task due within the given span and moves the clock forward by that span.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun flagsTheSideToMoveAndAddsIncrement() {
        val clock = GameClock(TimeControl.BLITZ_3_2, scope)
        clock.start(PieceColor.WHITE)
        advance(10)
        // Ten seconds come off white's 180_000 ms, leaving 170_000, while black stays untouched.
        assertEquals(ClockState(170_000, 180_000, PieceColor.WHITE, null, false), clock.state.value)
        clock.onMoveMade(PieceColor.WHITE)
        // The 2-second increment brings white to 170_000 + 2_000 = 172_000, and the turn passes to
        // black.
        assertEquals(ClockState(172_000, 180_000, PieceColor.BLACK, null, false), clock.state.value)
        clock.pause()
        advance(60)
        // While paused, 60 seconds pass but black still shows its full 180_000.
        assertEquals(180_000, clock.state.value.blackMs)
        clock.start(PieceColor.BLACK)
        advance(200)
        // 200 seconds exceed black's 180, so black's time stops at 0, black is the flagged side
        // and no side is running.
        assertEquals(ClockState(172_000, 0, null, PieceColor.BLACK, false), clock.state.value)
        // After the flag nothing runs again.
        clock.onMoveMade(PieceColor.BLACK)
        advance(5)
        // White's 172_000 stays fixed after the flag, even though a move was reported and five
        // seconds passed.
        assertEquals(172_000, clock.state.value.whiteMs)
    }

    @Test
    fun noLimitNeverFlags() {
        val clock = GameClock(TimeControl.fromSeconds(0, 0), scope)
        clock.start(PieceColor.WHITE)
        advance(3600)
        clock.onMoveMade(PieceColor.WHITE)
        advance(3600)
        // With zero base and zero increment, two hours and a move leave both times at 0 and flag
        // nobody.
        assertEquals(ClockState(0, 0, PieceColor.BLACK, null, true), clock.state.value)
    }
}
