/*
 * Pairs a Long time value with a transport label and free text.
 */
package com.example.chessapp.network

data class NetworkEvent(val at: Long, val transport: String, val text: String)
