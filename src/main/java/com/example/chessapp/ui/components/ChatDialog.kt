/*
 * Shows a chat dialog with a scrolling list of text and image messages, a text field and buttons
 * to send text, pick an image or close. Text goes straight to onSendText after trimming. A picked
 * image is decoded from its content URI, re-encoded as PNG, turned into a Base64 string on the IO
 * dispatcher and handed to onSendImage while a progress indicator shows. Whenever the message
 * count changes, the list waits one frame and then scrolls to its end. Each entry is drawn by
 * ChatBubble, which aligns it by sender and decodes any image once per string.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import com.example.chessapp.viewmodel.ChatEntry
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Chat dialog for sending text messages and images.
 */
@Composable
fun ChatDialog(
    messages: List<ChatEntry>,
    onSendText: (String) -> Unit,
    onSendImage: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the text field contents across recompositions; it is cleared only after a successful
    // text send.
    var input by remember { mutableStateOf("") }
    // Drives the progress indicator below the list: set before the background work starts and
    // reset when that work ends.
    var sendingImage by remember { mutableStateOf(false) }
    val listState = rememberScrollState()

    // GetContent hands back a null URI when the user cancels the picker, and in that case nothing
    // is started.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            sendingImage = true
            // Decoding and encoding run off the main thread, so onSendImage is called from this IO
            // coroutine rather than from the UI thread.
            scope.launch(Dispatchers.IO) {
                try {
                    val stream = context.contentResolver.openInputStream(uri)
                    if (stream != null) {
                        // A null result means the content could not be decoded as an image;
                        // nothing is sent, but the flag is still reset below.
                        val original: Bitmap? = BitmapFactory.decodeStream(stream)
                        stream.close()
                        original?.let { src ->
                            try {
                                val out = ByteArrayOutputStream()
                                // Lossless compression — quality has no effect for PNG.
                                src.compress(Bitmap.CompressFormat.PNG, 100, out)
                                // NO_WRAP keeps the Base64 output on one line with no line breaks
                                // inside the string.
                                val b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                                onSendImage(b64)
                            } finally {
                                // Once the Base64 string is built it no longer needs the bitmap,
                                // so the pixels are freed even if onSendImage throws.
                                src.recycle()
                            }
                        }
                    }
                } catch (_: Exception) {
                    // swallow
                }
                // Reached after a send, a failed decode, a null stream or a caught exception, so
                // the indicator hides in each of these cases.
                sendingImage = false
            }
        }
    }

    // Keyed on the list size, so it reruns when entries are added or removed but not when an entry
    // changes in place.
    LaunchedEffect(messages.size) {
        // maxValue is the scroll range of the last measured layout; the effect starts before the
        // new message is measured, so it waits one frame and then moves to the bottom of the list.
        if (messages.isNotEmpty()) {
            withFrameNanos { }
            listState.animateScrollTo(listState.maxValue)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        val panelShape = RoundedCornerShape(uiCornerRadius)
        // The dialog is at most 520 dp tall, and the message list below absorbs whatever height is
        // left inside that cap.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 520.dp)
                .glass(panelShape)
                .border(1.dp, panelBorder, panelShape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                stringResource(R.string.chat_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            // weight(1f) lets only this list scroll, while the title, input row and close button
            // stay in view.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(listState),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The placeholder text appears only when there are no messages, and then no
                // bubbles follow it.
                if (messages.isEmpty()) {
                    Text(stringResource(R.string.chat_empty), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyMedium)
                }
                messages.forEach { msg ->
                    ChatBubble(msg)
                }
            }

            if (sendingImage) {
                GlassProgress(stringResource(R.string.chat_sending_image))
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GlassOutlinedButton(
                    onClick = { pickImage.launch("image/*") },
                    content = ComposableSingletonsChatDialogKt.imageButtonContent
                )
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = ComposableSingletonsChatDialogKt.inputHintContent,
                    colors = whiteOutlinedTextFieldColors()
                )
                // enabled repeats the onClick check, so whitespace-only input disables the button.
                // For example, "  hi " sends "hi", while "   " cannot be sent.
                GlassButton(
                    onClick = {
                        if (input.isNotBlank()) {
                            onSendText(input.trim())
                            input = ""
                        }
                    },
                    enabled = input.isNotBlank(),
                    content = ComposableSingletonsChatDialogKt.sendButtonContent
                )
            }
            GlassOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsChatDialogKt.closeButtonContent
            )
        }
    }
}

/**
 * Draws one message on a full-width row: the sender's own entries are aligned right on a green
 * tint, and others are aligned left on a faint white.
 */
@Composable
private fun ChatBubble(entry: ChatEntry) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (entry.fromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val bubbleShape = RoundedCornerShape(14.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .background(
                    if (entry.fromMe) chessGreen.copy(alpha = 0.55f)
                    else Color.White.copy(alpha = 0.15f),
                    bubbleShape
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An entry may carry text, an image or both, and each is drawn only when it is
            // non-null.
            entry.text?.let { Text(it, color = Color.White) }
            entry.imageBase64?.let { b64 ->
                val bmp = remember(b64) { decodeChatImage(b64) }
                // If decoding yields null, no image is drawn and the bubble shows only any text it
                // has.
                bmp?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(180.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}
