/*
 * Holds a peer's optional user id and one optional address per transport, and picks the address
 * for a given transport.
 */
package com.example.chessapp.network

data class PeerEndpoint(
    val userId: String?,
    val bluetoothAddress: String?,
    val lanAddress: String?
) {
    fun addressFor(type: TransportType): String? = when (type) {
        TransportType.BLUETOOTH -> bluetoothAddress
        TransportType.LAN -> lanAddress
    }

    /**
     * A transport is supported exactly when its address is non-null.
     */
    fun supports(type: TransportType): Boolean = addressFor(type) != null

    companion object {
        /**
         * For example, single(LAN, addr) sets only lanAddress and leaves bluetoothAddress null.
         */
        fun single(type: TransportType, address: String?, userId: String? = null) = PeerEndpoint(
            userId = userId,
            bluetoothAddress = if (type == TransportType.BLUETOOTH) address else null,
            lanAddress = if (type == TransportType.LAN) address else null
        )
    }
}
