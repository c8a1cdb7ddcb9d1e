/*
 * Username and password pair, serializable by kotlinx.serialization; neither field has a default.
 */
package dev.allpub.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
)
