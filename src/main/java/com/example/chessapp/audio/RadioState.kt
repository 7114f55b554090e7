package com.example.chessapp.audio

/** Текущее состояние воспроизведения радио. */
enum class RadioState { IDLE, CONNECTING, PLAYING, ERROR }
