/*
 * Tests the thread screen: opening a thread from the timeline, replying, and recovering from a
 * load error. The thread route reads a mutable replies list, and posting adds to it, so the reload
 * after sending shows the new reply. A whitespace-only reply must send nothing.
 */
package dev.allpub.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThreadTest : AppTest() {
    /**
     * The thread screen has a single text field, the reply field.
     */
    private fun reply(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun opensAThreadAndReplies() {
        val replies = mutableListOf(note("8", "First reply"))
        route("GET /api/timeline") { timeline(note("7", "Root post")) }
        // The route builds its body from the replies list on every request, so replies added later
        // show up on the next reload.
        route("GET /api/posts/7") { """{"post":${note("7", "Root post")},"replies":[${replies.joinToString(",")}]}""" }
        route("POST /api/posts") { note("9", "Nice").also { replies += it } }
        launch()
        waitForText("Root post")
        click("Root post")
        waitForText("First reply")
        reply("Nice")
        click("Send")
        // The field still shows "Nice" until the post is sent; the reload comes after it is cleared.
        waitFor { requestsTo("GET /api/posts/7").size == 2 }
        waitForText("Nice")
        val body = requestsTo("POST /api/posts").single().body.readUtf8()
        // in_reply_to is the root note's full URL id, not the short "7".
        assertEquals("""{"content":"Nice","in_reply_to":"${server.url("/posts/7")}"}""", body)
        click("Back")
        waitForText("Refresh")
    }

    @Test fun loadErrorRetriesAndBlankReplySendsNothing() {
        route("GET /api/timeline") { timeline(note("7", "Root post")) }
        route("GET /api/posts/7", code = 500) { "{}" }
        launch()
        waitForText("Root post")
        click("Root post")
        waitForText("HTTP 500")
        // The replacement answer has no replies field, and the thread still loads.
        route("GET /api/posts/7") { """{"post":${note("7", "Loaded now")}}""" }
        click("Retry")
        waitForText("Loaded now")
        // A reply made only of spaces counts as blank.
        reply("   ")
        click("Send")
        compose.waitForIdle()
        assertTrue(requestsTo("POST /api/posts").isEmpty())
    }
}
