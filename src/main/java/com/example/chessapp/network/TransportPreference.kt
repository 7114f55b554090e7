package com.example.chessapp.network

/** Preferred transport. */
enum class TransportPreference { AUTO, LAN, BLUETOOTH }
