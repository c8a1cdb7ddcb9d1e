/*
 * Tests rules that do not need a full app launch: how resolveMediaUrl rewrites URLs, the order in
 * which PluginManager picks renderers, and how APObjectView derives authorLabel. Each test checks
 * worked examples of input and output.
 */
package dev.allpub.android

import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import dev.allpub.android.data.SessionManager
import dev.allpub.android.data.model.APObjectView
import dev.allpub.android.data.resolveMediaUrl
import dev.allpub.android.plugin.ActorRenderer
import dev.allpub.android.plugin.FallbackRenderer
import dev.allpub.android.plugin.KimiToolCallRenderer
import dev.allpub.android.plugin.NoteRenderer
import dev.allpub.android.plugin.ObjectRenderer
import dev.allpub.android.plugin.PluginManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun mediaUrlsOnLocalhostMoveToTheBaseUrl() {
        SessionManager.init(ApplicationProvider.getApplicationContext())
        SessionManager.baseUrl = "https://social.example:8443/app"
        assertEquals("https://social.example:8443/media/a.png?s=1", resolveMediaUrl("http://localhost:8000/media/a.png?s=1"))
        assertEquals("https://social.example:8443/m/b", resolveMediaUrl("https://127.0.0.1/m/b"))
        assertEquals("http://cdn.example/m/c", resolveMediaUrl("http://cdn.example/m/c"))
        assertEquals("ftp://localhost/m/d", resolveMediaUrl("ftp://localhost/m/d"))
        assertEquals("not a url", resolveMediaUrl("not a url"))
    }

    /**
     * This test renderer claims exactly one type and draws nothing.
     */
    private class Claims(val type: String) : ObjectRenderer {
        override fun supports(type: String) = type == this.type
        @Composable override fun Render(view: APObjectView, onClick: (() -> Unit)?) = Unit
    }

    /**
     * The earlier of two claimants wins, and FallbackRenderer answers unknown types even though
     * the list does not include it. The default manager also includes KimiToolCallRenderer.
     */
    @Test fun firstClaimantWinsAndTheFallbackComesLast() {
        val first = Claims("Note")
        val manager = PluginManager(listOf(first, Claims("Note")))
        assertSame(first, manager.rendererFor("Note"))
        assertTrue(manager.rendererFor("Unknown") is FallbackRenderer)
        val defaults = PluginManager.default
        assertTrue(defaults.rendererFor("Note") is NoteRenderer)
        assertTrue(defaults.rendererFor("Group") is ActorRenderer)
        assertTrue(defaults.rendererFor("kimi.tool_call") is KimiToolCallRenderer)
        assertTrue(defaults.rendererFor("Video") is FallbackRenderer)
    }

    private fun author(json: String) = APObjectView(Json.parseToJsonElement(json) as JsonObject).authorLabel

    /**
     * Precedence runs preferredUsername, then name, then id. A plain string author gives its last
     * path segment, and a missing attributedTo gives null.
     */
    @Test fun authorLabelFromObjectStringOrNothing() {
        assertEquals("ann", author("""{"attributedTo":{"preferredUsername":"ann","name":"Ann","id":"http://x/u/1"}}"""))
        assertEquals("Ann", author("""{"attributedTo":{"name":"Ann","id":"http://x/u/1"}}"""))
        assertEquals("http://x/u/1", author("""{"attributedTo":{"id":"http://x/u/1"}}"""))
        assertEquals("bob", author("""{"attributedTo":"http://x/users/bob"}"""))
        assertEquals(null, author("""{"type":"Note"}"""))
    }
}
