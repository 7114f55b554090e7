/*
 * Holds two immutable Int values, from and to, compared by value through data-class equality.
 */
package com.example.chessapp.viewmodel

data class PendingPromotion(
    val from: Int,
    val to: Int
)
