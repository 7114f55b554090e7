package com.example.chessapp.network

/** Available transport types. */
enum class TransportType { BLUETOOTH, LAN }
