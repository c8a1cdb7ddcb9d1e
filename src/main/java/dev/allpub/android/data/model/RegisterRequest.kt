/*
 * Serializable username and password payload; displayName maps to the JSON key display_name and
 * defaults to null.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val username: String,
    val password: String,
    @SerialName("display_name") val displayName: String? = null,
)
