/*
 * Delivery stages for a Change, which starts in PENDING.
 */
package com.example.chessapp.sync

/**
 * Change.toJson and fromJson skip this state, so it never travels.
 */
enum class DeliveryState { PENDING, SENT, DELIVERED, READ }
