/*
 * Re-exports the shared ApJson instance for the data layer's converters.
 */
package dev.allpub.android.data

import dev.allpub.android.data.model.ApJson
import kotlinx.serialization.json.Json

object ApJsonHolder {
    val json: Json = ApJson.instance
}
