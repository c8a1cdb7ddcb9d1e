/*
 * Serializable image whose id and url are kept as raw JSON elements and read as strings through
 * computed properties.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class ImageObject(
    val id: JsonElement? = null,
    val url: JsonElement? = null,
    val type: String = "Image",
) {
    // Not part of the serialized form
    @Transient
    var raw: JsonObject = JsonObject(emptyMap())
        /**
         * Only code in this module may assign raw, which starts as an empty object.
         */
        internal set

    val idString: String? get() = id.asIdString()
    val urlString: String? get() = url.urlString()
}
