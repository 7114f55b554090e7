package com.example.chessapp.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

/** Longest side, in pixels, of an image encoded by [encodeImageForChat]. */
private const val MAX_IMAGE_SIDE = 320

/** Decodes a Base64 image; null when the text or the image bytes are not valid. */
fun decodeChatImage(base64: String): Bitmap? = try {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (_: IllegalArgumentException) {
    null
}

/**
 * Reads the image at [uri], scales it down to at most [MAX_IMAGE_SIDE] px on its longer side and
 * returns it as Base64 JPEG; null when it can't be read or decoded. Blocking: call off the main thread.
 */
fun encodeImageForChat(context: Context, uri: Uri): String? = try {
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    src?.let {
        val scale = minOf(1f, MAX_IMAGE_SIDE.toFloat() / maxOf(it.width, it.height))
        val scaled = Bitmap.createScaledBitmap(
            it, maxOf(1, (it.width * scale).toInt()), maxOf(1, (it.height * scale).toInt()), true,
        )
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        if (scaled !== it) scaled.recycle()
        it.recycle()
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
} catch (_: Exception) {
    null
}
