package dev.allpub.android.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * ActivityPub attachment on an actor or object.
 *
 * `url` and `id` are kept as raw JSON elements; use [urlString] and [idString] for string access.
 */
@Serializable
data class Attachment(
    val type: String = "",
    val url: JsonElement? = null,
    val id: JsonElement? = null,
    val mediaType: String? = null,
    val name: String? = null,
) {
    /**
     * Not serialized; stays an empty object unless the instance was built by fromJson.
     */
    @Transient var raw: JsonObject = JsonObject(emptyMap()); internal set

    val idString: String? get() = id.asIdString()
    val urlString: String? get() = url.urlString()

    companion object {
        // Decodes the typed fields, then keeps the original object in raw.
        fun fromJson(raw: JsonObject): Attachment =
            ApJson.instance.decodeFromJsonElement(serializer(), raw).also { it.raw = raw }
    }
}
