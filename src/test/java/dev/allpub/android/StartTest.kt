/*
 * Launches twice: without a key the login screen appears, and with the default "key" the timeline
 * loads and its request carries that key as a Bearer token.
 */
package dev.allpub.android

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test fun opensLoginWithoutKeyAndTimelineWithOne() {
        launch(apiKey = null).use { waitForText("Server URL") }
        route("GET /api/timeline") { timeline(note("1", "hello")) }
        launch().use { waitForText("hello") }
        assertEquals("Bearer key", requestsTo("GET /api/timeline").single().getHeader("Authorization"))
    }
}
