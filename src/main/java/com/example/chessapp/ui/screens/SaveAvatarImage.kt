/*
 * Encodes a chosen image into a reference, saves it as the profile avatar, then republishes the
 * stored profile.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.encodeImageForChat

internal suspend fun saveAvatarImage(context: Context, uri: Uri, profile: MutableState<Profile>) {
    // A null encoding returns here, so the store and the state stay unchanged.
    val ref = encodeImageForChat(context, uri) ?: return
    ProfileStore.setAvatar(ref)
    profile.value = ProfileStore.get()
}
