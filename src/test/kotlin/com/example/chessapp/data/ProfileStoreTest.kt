package com.example.chessapp.data

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.ai.AiDifficulty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {

    @Test fun eloChangesForWinLossAndDraw() {
        ProfileStore.init(ApplicationProvider.getApplicationContext())
        assertEquals(1200, ProfileStore.get().elo)
        // Equal ratings: a win gives K/2, a loss takes it back.
        assertEquals(16, ProfileStore.applyEloDelta(1200, 1.0))
        assertEquals(1216, ProfileStore.get().elo)
        assertEquals(-16, ProfileStore.applyEloDelta(1216, 0.0))
        assertEquals(0, ProfileStore.applyEloDelta(1200, 0.5))
        // A draw with a much stronger opponent gains.
        assertEquals(13, ProfileStore.applyEloDelta(1600, 0.5))
        assertEquals(1213, ProfileStore.get().elo)
        // The chosen starting level is kept; a loss to the easiest AI costs nearly the full K.
        ProfileStore.setStartingElo(2200)
        assertTrue(ProfileStore.get().levelChosen)
        assertEquals(-32, ProfileStore.applyEloDelta(ProfileStore.aiNominalElo(AiDifficulty.EASY), 0.0))
        assertEquals(2168, ProfileStore.get().elo)
    }
}
