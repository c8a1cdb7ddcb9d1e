package dev.allpub.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Authentication response carrying the API key and actor URL. */
@Serializable
data class AuthResponse(
    @SerialName("api_key") val apiKey: String,
    @SerialName("actor_url") val actorUrl: String,
)
