/*
 * Route templates for destinations, plus builders that fill them with URI-encoded values.
 */
package dev.allpub.android

import android.net.Uri

object Routes {
    const val LOGIN = "login"
    const val TIMELINE = "timeline"
    const val THREAD = "thread/{postId}"
    const val COMPOSE = "compose?inReplyTo={inReplyTo}"

    /**
     * Encoding stops a slash or query character in an id from splitting the path.
     */
    fun thread(postId: String) = "thread/${Uri.encode(postId)}"
    fun compose(inReplyTo: String? = null) =
        if (inReplyTo == null) "compose" else "compose?inReplyTo=${Uri.encode(inReplyTo)}"
}
