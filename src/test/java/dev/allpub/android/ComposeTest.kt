/*
 * Tests the compose screen: text posts, image posts and refused posts. openComposer routes the
 * timeline and posts to an in-memory list, opens the editor, and registers a fake three-byte
 * image. It also arms pick to answer the picker. Posted notes go to the front of the list, so a
 * refresh shows the newest first.
 */
package dev.allpub.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

class ComposeTest : AppTest() {
    private val posts = mutableListOf<String>()

    private fun openComposer() {
        route("GET /api/timeline") { timeline(*posts.toTypedArray()) }
        // Each post returns a numbered note; the first one is id "1" with the text "Posted 1", and
        // it is added at the front.
        route("POST /api/posts") { note("${posts.size + 1}", "Posted ${posts.size + 1}").also { posts.add(0, it) } }
        val scenario = launch()
        click("New post")
        waitForText("Attach image")
        scenario.onActivity { activity ->
            val uri = Uri.parse("content://dev.allpub.test/cat.png")
            // The content resolver serves the bytes 7, 8 and 9 for this Uri.
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(7, 8, 9)))
            // pick answers the last activity started for a result, which is the picker launched by
            // "Attach image".
            pick = { shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) } }
        }
    }

    /**
     * This is a no-op until openComposer sets it.
     */
    private var pick: () -> Unit = {}

    /**
     * The editor has a single text field, so the first node with a set-text action is the content
     * field.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun textPost() {
        openComposer()
        type("Hello world")
        click("Post")
        waitForText("Refresh")
        // A text-only post sends only its content.
        assertEquals("""{"content":"Hello world"}""", requestsTo("POST /api/posts").single().body.readUtf8())
        click("Refresh")
        waitForText("Posted 1")
    }

    @Test fun postWithImage() {
        route("POST /api/upload") { """{"id":"${server.url("/media/55")}","type":"Image","url":"${server.url("/media/55")}"}""" }
        openComposer()
        type("Look")
        click("Attach image")
        pick()
        waitForText("Remove")
        click("Post")
        waitForText("Refresh")
        val upload = requestsTo("POST /api/upload").single().body.readByteArray()
        assertTrue(String(upload).contains("name=\"file\""))
        // The raw bytes 7, 8 and 9 appear inside the multipart body under the part named "file".
        assertTrue(String(upload).contains("\u0007\u0008\u0009"))
        // The post is expected to carry "55", the last segment of the uploaded object's id.
        assertEquals("""{"content":"Look","attachment_ids":["55"]}""", requestsTo("POST /api/posts").single().body.readUtf8())
    }

    @Test fun nothingToPostAndRefusedUploadPostsNothing() {
        route("POST /api/upload", code = 413) { "{}" }
        openComposer()
        // With no text and no attachment, the message appears and no request is sent.
        click("Post")
        waitForText("Nothing to post")
        click("Attach image")
        pick()
        click("Post")
        // The refused upload stops the post, so only the upload request reaches the server.
        waitForText("HTTP 413")
        assertEquals(1, requestsTo("POST /api/upload").size)
        assertTrue(requestsTo("POST /api/posts").isEmpty())
    }
}
