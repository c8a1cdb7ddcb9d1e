/*
 * Decodes a JSON object into a Note; fromJson stores the source object in raw afterwards, since
 * the serializer skips it, so attachments read from it.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Serializable
data class Note(
    val id: String = "",
    val type: String = "Note",
    val content: String? = null,
    val summary: String? = null,
    val published: String? = null,
    val inReplyTo: String? = null
) {
    // Original JSON, kept for fields not modelled here, such as attachments.
    @Transient
    var raw: JsonObject = JsonObject(emptyMap())
        internal set

    /**
     * Entries that are not objects are skipped; a missing or non-array member yields an empty
     * list.
     */
    val attachments: List<Attachment>
        get() = (raw["attachment"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(Attachment::fromJson) }

    companion object {
        fun fromJson(raw: JsonObject): Note = ApJson.instance.decodeFromJsonElement(serializer(), raw).also { it.raw = raw }
    }
}
