/*
 * Holds a nearby player's name and address, plus an optional fingerprint that defaults to null.
 */
package com.example.chessapp.network

data class NearbyPlayer(val name: String, val address: String, val fingerprint: String? = null)
