package com.example.chessapp.security

/** Итог проверки подписанного профиля собеседника. */
enum class TrustResult { TRUSTED, FIRST_SEEN, KEY_MISMATCH, BAD_SIGNATURE, UNSIGNED }
