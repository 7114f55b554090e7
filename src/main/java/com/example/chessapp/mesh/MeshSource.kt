/*
 * Identifies which transport a mesh peer was discovered through.
 */
package com.example.chessapp.mesh

enum class MeshSource {
    BLUETOOTH,
    LAN
}
