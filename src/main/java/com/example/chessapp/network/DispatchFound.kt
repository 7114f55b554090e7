/*
 * Hands the callback a list of found players in insertion order.
 */
package com.example.chessapp.network

internal suspend fun dispatchFound(
    onFound: (List<NearbyPlayer>) -> Unit,
    found: LinkedHashMap<String, NearbyPlayer>,
) = onFound(found.values.toList())
