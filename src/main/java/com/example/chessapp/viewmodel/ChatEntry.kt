package com.example.chessapp.viewmodel

/** A chat message, carrying text and/or a Base64-encoded image. */
data class ChatEntry(
    val text: String?,
    val imageBase64: String?,
    val fromMe: Boolean,
    val timestampMs: Long
)
