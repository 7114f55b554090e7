package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Calls [finish] after a short delay once a resolve attempt has failed. */
internal class LanTransportDrainResolveQueueOnResolveFailedClosure2x2(
    private val finish: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(400L)
        finish()
    }
}
