package com.example.chessapp.presence

/** Присутствие контакта: состояние и время, когда он был виден последний раз. */
data class Presence(
    val state: PresenceState,
    /** epoch ms последнего факта присутствия; null — ещё не виден ни разу. */
    val lastSeenAt: Long?,
)
