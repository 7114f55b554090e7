package com.example.chessapp.mesh

/** A peer seen on the mesh, with whatever identity is known so far. */
data class MeshPeer(
    val address: String,
    val name: String,
    val source: MeshSource,
    val userId: String? = null,
    val fingerprint: String? = null,
    val lastSeenAt: Long = System.currentTimeMillis()
)
