package com.example.chessapp.presence

/** Состояние присутствия контакта. */
enum class PresenceState { ONLINE, RECENT, OFFLINE }
