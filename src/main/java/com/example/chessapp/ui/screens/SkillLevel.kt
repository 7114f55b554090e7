package com.example.chessapp.ui.screens

import androidx.annotation.StringRes

/**
 * One skill level: a user-facing name and an approximate Elo strength.
 *
 * @param labelRes user-facing name
 * @param elo      approximate strength
 */
internal data class SkillLevel(
    @StringRes val labelRes: Int,
    val elo: Int,
)
