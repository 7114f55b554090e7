package com.example.chessapp.data

/** Игрок, с которым уже играли. */
data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val lastPlayedMs: Long,
    val backgroundBase64: String? = null
)
