/*
 * Holds Compose-observable state for one thread. load fetches the root post and its replies into
 * state. sendReply posts replyText as a reply, then calls load so the new reply appears. The first
 * load starts from init.
 */
package dev.allpub.android.ui.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.allpub.android.data.ApiClient
import dev.allpub.android.data.model.APObjectView
import dev.allpub.android.data.model.CreatePostRequest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Drives the thread screen: loads a root post plus its replies, and posts
 * replies to it.
 */
class ThreadViewModel(private val postRef: String) : ViewModel() {

    /**
     * load resets to Loading before each fetch, so a reload after sending hides the old thread
     * until the response arrives.
     */
    sealed interface State {
        data object Loading : State
        data class Loaded(val post: APObjectView, val replies: List<APObjectView>) : State
        data class Error(val message: String) : State
    }

    var state: State by mutableStateOf(State.Loading)
        private set

    var replyText by mutableStateOf("")

    var sending by mutableStateOf(false)
        private set

    var sendError: String? by mutableStateOf(null)
        private set

    init {
        load()
    }

    fun load() {
        state = State.Loading
        viewModelScope.launch {
            state = try {
                val api = ApiClient.service()
                // The thread is fetched by the last path segment of the ref.
                val threadId = postRef.substringAfterLast('/')
                val thread = api.thread(threadId)
                // Reply entries that are not JSON objects are dropped instead of failing the load.
                State.Loaded(
                    post = APObjectView(thread.post),
                    replies = thread.replies.mapNotNull { it as? JsonObject }.map(::APObjectView),
                )
            } catch (error: Exception) {
                // Exceptions without a message fall back to the class's simple name.
                State.Error(error.message ?: error::class.java.simpleName)
            }
        }
    }

    fun sendReply() {
        val content = replyText.trim()
        // Whitespace-only input is a no-op.
        if (content.isEmpty()) return
        sending = true
        sendError = null
        viewModelScope.launch {
            try {
                val api = ApiClient.service()
                // The reply targets the full postRef, while load uses only its last segment.
                api.createPost(CreatePostRequest(content = content, inReplyTo = postRef))
                replyText = ""
                sending = false
                load()
            } catch (error: Exception) {
                // On failure replyText is kept, so the user can send it again.
                sending = false
                sendError = error.message ?: error::class.java.simpleName
            }
        }
    }
}
