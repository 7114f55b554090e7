/*
 * Encodes a chosen image into a reference, stores it as the profile background, then reloads the
 * stored profile into state.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.encodeImageForChat

internal suspend fun saveBackgroundImage(context: Context, uri: Uri, profile: MutableState<Profile>) {
    // A null encoding returns early, leaving the store and the state untouched.
    val ref = encodeImageForChat(context, uri) ?: return
    ProfileStore.setBackground(ref)
    profile.value = ProfileStore.get()
}
