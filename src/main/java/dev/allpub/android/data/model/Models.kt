package dev.allpub.android.data.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Small JsonElement helpers shared across the model layer.
 */
fun JsonElement?.stringOrNull(): String? = (this as? JsonPrimitive)?.contentOrNull

/**
 * Returns the element as an id string: the content of a primitive, otherwise
 * the element's JSON text. Null and JsonNull give null.
 */
fun JsonElement?.asIdString(): String? = when {
    // JsonNull is a JsonPrimitive. Without this check, its null content would fall through to
    // toString() and give the text "null" as an id.
    this == null || this is JsonNull -> null
    this is JsonPrimitive -> contentOrNull ?: toString()
    else -> toString()
}

/**
 * Link-valued fields may be a plain href string or an object carrying an
 * "href" member; both are normalized to the URL string.
 */
fun JsonElement?.urlString(): String? = when (this) {
    is JsonPrimitive -> contentOrNull
    is JsonObject -> this["href"].stringOrNull()
    else -> null
}
