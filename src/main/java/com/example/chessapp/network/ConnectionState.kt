package com.example.chessapp.network

/** Состояние подключения — общее для BT и LAN */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }
