/*
 * Serializable thread payload: one post object plus its replies, empty when the field is missing.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class ThreadResponse(
    val post: JsonObject,
    val replies: List<JsonElement> = emptyList(),
)
