/*
 * Gathers a server URL, credentials and an optional display name, and either logs in or registers
 * depending on isRegister. submit saves the trimmed base URL to SessionManager before it gets the
 * service from ApiClient. It then stores the returned API key and actor URL and calls onSuccess.
 * HTTP failures are reported with their status code, and other failures with their message or
 * class name.
 */
package dev.allpub.android.ui.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.allpub.android.data.ApiClient
import dev.allpub.android.data.SessionManager
import dev.allpub.android.data.model.LoginRequest
import dev.allpub.android.data.model.RegisterRequest
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel : ViewModel() {

    var baseUrl by mutableStateOf(SessionManager.baseUrl)
    var username by mutableStateOf("")
    var password by mutableStateOf("")
    var displayName by mutableStateOf("")
    var isRegister by mutableStateOf(false)
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun submit(onSuccess: () -> Unit) {
        // A password of only spaces is rejected here, but an accepted password is sent exactly as
        // typed, without trimming.
        if (username.isBlank() || password.isBlank()) {
            error = "Username and password are required"
            return
        }
        loading = true
        error = null
        viewModelScope.launch {
            try {
                SessionManager.baseUrl = baseUrl.trim()
                val service = ApiClient.service()
                val auth = if (isRegister) {
                    // A blank display name is sent as null rather than as an empty string.
                    service.register(
                        RegisterRequest(
                            username = username.trim(),
                            password = password,
                            displayName = displayName.trim().ifBlank { null }
                        )
                    )
                } else {
                    service.login(LoginRequest(username.trim(), password))
                }
                // The session credentials are only written after the request succeeds, so a failed
                // attempt leaves the earlier key and actor URL in place.
                SessionManager.apiKey = auth.apiKey
                SessionManager.actorUrl = auth.actorUrl
                loading = false
                onSuccess()
            } catch (e: HttpException) {
                loading = false
                // Produces text such as "HTTP 401: Unauthorized", built from Retrofit's status
                // code and message.
                error = "HTTP ${e.code()}: ${e.message()}"
            } catch (e: Exception) {
                loading = false
                error = e.message ?: e::class.java.simpleName
            }
        }
    }
}
