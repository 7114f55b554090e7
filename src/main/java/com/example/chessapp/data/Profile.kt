package com.example.chessapp.data

/** Профиль игрока на этом устройстве. */
data class Profile(
    val userId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    /** Выбран ли стартовый уровень (после выбора пикер больше не показывается). */
    val levelChosen: Boolean
)
