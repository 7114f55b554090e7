package com.example.chessapp.viewmodel

/** The modes a game can be played in. */
enum class GameMode {
    /** Single-player against the AI. */
    VS_AI,
    /** Solve puzzles. */
    PUZZLE,
    /** Two players sharing one device. */
    VS_PLAYER_LOCAL,
    /** Two players on different devices over the network. */
    VS_PLAYER_NETWORK
}
