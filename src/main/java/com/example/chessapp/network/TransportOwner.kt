/*
 * Names the parties that can hold the transport lease, with NONE meaning free.
 */
package com.example.chessapp.network

enum class TransportOwner { NONE, GAME, MESH }
