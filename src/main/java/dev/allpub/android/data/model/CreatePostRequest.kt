/*
 * Request body for creating a post, with snake_case JSON keys for the reply target and attachment
 * ids.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePostRequest(
    val content: String,
    @SerialName("in_reply_to") val inReplyTo: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String>? = null,
)
