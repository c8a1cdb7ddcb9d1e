/*
 * Tests the feed: one timeline that holds a note with an image and reply count, an actor, every
 * kimi event type and an unknown type. It also covers error, retry and refresh, and logging out.
 * Each expected text is reached by scrolling the lazy list to it, and the image must be fetched
 * from the mock server.
 */
package dev.allpub.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import dev.allpub.android.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimelineTest : AppTest() {
    /**
     * The kimi payload goes under extensions.kimi, and the string attributedTo makes the author
     * label "kimi".
     */
    private fun kimi(type: String, event: String) =
        """{"id":"http://x/k/$type","type":"$type","attributedTo":"http://x/users/kimi","extensions":{"kimi":$event}}"""

    @Test fun drawsEveryKindAndFetchesImagesFromTheBaseUrl() {
        // The image sits on localhost, so resolveMediaUrl moves it to the mock server, which is
        // why GET /media/cat.png must arrive.
        val image = ""","attachment":[{"type":"Image","mediaType":"image/png","url":"http://localhost/media/cat.png"}]"""
        route("GET /api/timeline") {
            timeline(
                note("1", "Hello there", "$image,\"replies\":{\"totalItems\":2}"),
                """{"type":"Person","id":"http://x/users/ann","name":"Ann Actor","preferredUsername":"annie","summary":"<p>Bio</p>"}""",
                kimi("kimi.session", """{"session_id":"sess-42"}"""),
                kimi("kimi.user_message", """{"text":"User asks"}"""),
                kimi("kimi.assistant_message", """{"text":"Assistant answers"}"""),
                kimi("kimi.thought", """{"text":"Thinking hard"}"""),
                kimi("kimi.tool_call", """{"name":"grep","arguments":{"pattern":"needle"}}"""),
                kimi("kimi.tool_result", """{"output":"3 matches"}"""),
                """{"type":"Question","id":"http://x/q/1"}""",
            )
        }
        route("GET /media/cat.png") { "png" }
        launch()
        waitForText("Hello there")
        for (text in listOf("Hello there", "2 replies", "Ann Actor", "@annie", "Bio", "sess-42", "User asks",
                "Assistant answers", "THOUGHT · kimi", "Thinking hard", "grep", "\"needle\"", "3 matches", "Question")) {
            // The lazy list composes only visible rows, so each text is reached by scrolling; the
            // scroll fails if the text is never found.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        }
        waitFor { requestsTo("GET /media/cat.png").isNotEmpty() }
    }

    @Test fun refreshAndErrorWithRetry() {
        route("GET /api/timeline", code = 500) { "{}" }
        launch()
        waitForText("HTTP 500")
        route("GET /api/timeline") { timeline(note("1", "Back again")) }
        click("Retry")
        waitForText("Back again")
        route("GET /api/timeline") { timeline(note("2", "Newer")) }
        click("Refresh")
        waitForText("Newer")
    }

    @Test fun logoutClearsTheSessionAndKeepsTheServer() {
        route("GET /api/timeline") { timeline() }
        // An actor URL is set in advance so the test can check that logout clears it.
        SessionManager.actorUrl = "http://x/users/ann"
        val scenario: ActivityScenario<MainActivity> = launch()
        waitForText("Log out")
        click("Log out")
        // The login form still shows the server's URL, which shows the base URL outlived the
        // logout.
        waitForText(server.url("/").toString())
        assertEquals(null, SessionManager.apiKey)
        assertEquals(null, SessionManager.actorUrl)
        scenario.onActivity {
            // Back from the login screen finishes the activity, so the timeline is not left on the
            // back stack.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue("Back left the app", it.isFinishing)
        }
    }
}
