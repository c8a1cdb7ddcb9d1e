/*
 * Tests the login screen against the mock server. fillIn starts the app without a key and types
 * the server URL, username and password into fields found by their label. The tests cover login,
 * registration, validation of blank fields, and a server error. They check the request bodies, the
 * Bearer header and what SessionManager stores afterwards.
 */
package dev.allpub.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import dev.allpub.android.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    /**
     * Fields are found by their label text, which must match exactly.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    private fun fillIn(user: String = "ann", password: String = "pw") {
        // The server field is the setting: start from an unusable address so that only typing works.
        SessionManager.baseUrl = "http://localhost:1/"
        launch(apiKey = null)
        waitForText("Server URL")
        type("Server URL", server.url("/").toString())
        type("Username", user)
        type("Password", password)
    }

    @Test fun logIn() {
        route("POST /api/login") { """{"api_key":"k1","actor_url":"http://x/users/ann"}""" }
        route("GET /api/timeline") { timeline(note("1", "welcome")) }
        fillIn()
        click("Log in")
        waitForText("welcome")
        // A login request carries only the username and the password.
        assertEquals("""{"username":"ann","password":"pw"}""", requestsTo("POST /api/login").single().body.readUtf8())
        // The key from the login response is sent as a Bearer token on the timeline request that
        // follows.
        assertEquals("Bearer k1", requestsTo("GET /api/timeline").single().getHeader("Authorization"))
        assertEquals("http://x/users/ann", SessionManager.actorUrl)
    }

    @Test fun register() {
        route("POST /api/register") { """{"api_key":"k2","actor_url":"http://x/users/bob"}""" }
        route("GET /api/timeline") { timeline() }
        fillIn(user = "bob")
        // Turning on the switch makes the display name field appear.
        click("Create an account")
        type("Display name", "Bob B")
        click("Register")
        // An empty timeline shows no item text, so the test waits for its request instead.
        waitFor { requestsTo("GET /api/timeline").isNotEmpty() }
        val body = requestsTo("POST /api/register").single().body.readUtf8()
        assertTrue(body, body.contains(""""display_name":"Bob B""""))
        assertEquals("k2", SessionManager.apiKey)
    }

    @Test fun errorsShowAndBlankFieldsSendNothing() {
        route("POST /api/login", code = 401) { """{"error":"bad credentials"}""" }
        fillIn(password = "")
        click("Log in")
        waitForText("Username and password are required")
        // A blank password stops the submit before any request goes out.
        assertTrue(requests.isEmpty())
        type("Password", "wrong")
        click("Log in")
        waitForText("HTTP 401")
        // A failed login leaves no key stored.
        assertEquals(null, SessionManager.apiKey)
    }
}
