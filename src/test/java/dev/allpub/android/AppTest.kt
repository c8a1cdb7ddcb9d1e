/*
 * Provides the base for app tests, which launch MainActivity under Robolectric against a local
 * MockWebServer. Every request is recorded, then answered by the route registered under its
 * "METHOD path" key, or by 404 with "{}" when none matches. Before each test the session is logged
 * out and pointed at the server. launch sets the key and starts the activity. The wait helpers
 * drive the UI until a condition holds, and the JSON builders produce timeline and note bodies.
 */
package dev.allpub.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.allpub.android.data.SessionManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity under Robolectric against a MockWebServer that answers by "METHOD path". */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, starts the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    val server = MockWebServer()
    val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    /**
     * The dispatcher adds to this list on the server's thread, so every read and write holds its
     * lock.
     */
    val requests = mutableListOf<RecordedRequest>()

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                // The path includes any query string, so a route must match it exactly.
                val route = routes["${request.method} ${request.path}"]
                return route?.invoke(request) ?: MockResponse().setResponseCode(404).setBody("{}")
            }
        }
        server.start()
        // The session has to be initialized before it is logged out and before its base URL is
        // set. The URL is the server root with a trailing slash.
        SessionManager.init(ApplicationProvider.getApplicationContext())
        SessionManager.logout()
        SessionManager.baseUrl = server.url("/").toString()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        // The activity is closed before the server shuts down, so no screen keeps sending requests
        // to a stopped server.
        scenario?.close()
        server.shutdown()
    }

    /** Starts the app, logged in when [apiKey] is given. */
    fun launch(apiKey: String? = "key"): ActivityScenario<MainActivity> {
        // The key is stored before launch, because the activity's start screen depends on it.
        SessionManager.apiKey = apiKey
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    fun route(key: String, code: Int = 200, body: (RecordedRequest) -> String) {
        // Registering a key again replaces the earlier answer, which is how tests switch an error
        // route to a working one.
        routes[key] = { MockResponse().setResponseCode(code).setBody(body(it)) }
    }

    /** Runs the app's main looper while it waits, so its requests go out and their answers land. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    fun requestsTo(key: String) = synchronized(requests) { requests.filter { "${it.method} ${it.path}" == key } }

    /**
     * The note's id is an absolute URL on the mock server, and its author is an object with
     * preferredUsername "ann". extra is raw JSON inserted after content, so it must begin with a
     * comma.
     */
    fun note(id: String, content: String, extra: String = "") =
        """{"id":"${server.url("/posts/$id")}","type":"Note","attributedTo":{"preferredUsername":"ann"},""" +
            """"content":"<p>$content</p>"$extra}"""

    fun timeline(vararg items: String) =
        """{"type":"OrderedCollection","totalItems":${items.size},"orderedItems":[${items.joinToString(",")}]}"""
}
