/*
 * Holds the state of a post composer for the Compose UI and sends it: the text, at most one
 * attachment, and the busy, status and error flags. post checks for input, then runs in
 * viewModelScope. If there is an attachment, it is uploaded first, and the last path segment of
 * the returned id becomes the post's only attachment id. The post is then created with the trimmed
 * text and the reply target. Success calls onDone; any exception clears busy and status and puts
 * the message in error.
 */
package dev.allpub.android.ui.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.allpub.android.data.ApiClient
import dev.allpub.android.data.model.CreatePostRequest
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType

class ComposeViewModel(val inReplyTo: String?) : ViewModel() {

    var content by mutableStateOf("")
    var attachmentBytes by mutableStateOf<ByteArray?>(null)
        private set
    var attachmentMime by mutableStateOf<String?>(null)
        private set
    var attachmentName by mutableStateOf<String?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun setAttachment(bytes: ByteArray, mimeType: String?, fileName: String?) {
        attachmentBytes = bytes
        // A missing MIME type or file name falls back to a generic default, so the upload never
        // sees null.
        attachmentMime = mimeType ?: "application/octet-stream"
        attachmentName = fileName ?: "image"
    }

    fun clearAttachment() {
        attachmentBytes = null
        attachmentMime = null
        attachmentName = null
    }

    fun post(onDone: () -> Unit) {
        // Blank text is still accepted when an image is attached; for example, "   " with no bytes
        // sets the error and launches nothing.
        if (content.isBlank() && attachmentBytes == null) {
            error = "Nothing to post"
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val api = ApiClient.service()
                var attachmentIds: List<String>? = null
                attachmentBytes?.let { bytes ->
                    status = "Uploading image…"
                    val part = MultipartBody.Part.createFormData(
                        "file",
                        attachmentName ?: "image",
                        bytes.toRequestBody((attachmentMime ?: "application/octet-stream").toMediaType())
                    )
                    val uploaded = api.upload(part)
                    // If the upload returns no idString, attachmentIds stays null and the post is
                    // created without attachments.
                    uploaded.idString?.let { full ->
                        // keep only the last path segment of the uploaded image's id
                        attachmentIds = listOf(full.substringAfterLast('/'))
                    }
                }
                status = "Posting…"
                api.createPost(
                    CreatePostRequest(
                        content = content.trim(),
                        inReplyTo = inReplyTo,
                        attachmentIds = attachmentIds
                    )
                )
                busy = false
                onDone()
            } catch (e: Exception) {
                busy = false
                status = null
                // Exceptions with a null message fall back to the class's simple name, so the
                // error shown is never null.
                error = e.message ?: e::class.java.simpleName
            }
        }
    }
}
