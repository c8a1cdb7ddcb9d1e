/*
 * Holds a serializable ordered collection whose items stay raw JSON elements, with defaults
 * filling any absent field.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class OrderedCollection(
    val type: String = "OrderedCollection",
    val totalItems: Int = 0,
    val orderedItems: List<JsonElement> = emptyList(),
)
