/*
 * Draws the kimi.* object types in the feed. Every renderer matches one exact type string, shows
 * an uppercase kind label joined with the author, and then a body read from the event stored under
 * extensions.kimi in the object's raw JSON. Body fields that are JSON strings appear as they are,
 * while any other value is pretty-printed, and tool-call arguments and tool output go into a
 * monospace block.
 */
package dev.allpub.android.plugin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.allpub.android.data.model.APObjectView
import dev.allpub.android.data.model.stringOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Shared formatter, so non-string values such as nested tool arguments show indented across
 * several lines.
 */
private val pretty = Json { prettyPrint = true }

/** kimi.* typed event from the object's extensions. */
private fun APObjectView.kimiEvent(): JsonObject? =
    (raw["extensions"] as? JsonObject)?.get("kimi") as? JsonObject

@Composable
private fun EntryHeader(kind: String, author: String?) {
    // A null author is dropped: kind "tool call" with author "A" gives "TOOL CALL · A", and with
    // no author just "TOOL CALL".
    val label = listOfNotNull(kind.uppercase(), author).joinToString(" · ")
    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun CodeBlock(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(text, modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            ))
    }
}

/** One `kimi.*` object type: a header, then what the event in `extensions.kimi` carries. */
abstract class KimiRenderer(private val type: String, private val kind: String) : ObjectRenderer {
    /**
     * Exact string equality, so each subclass claims only its own type when PluginManager takes
     * the first renderer that supports it.
     */
    override fun supports(type: String) = type == this.type

    @Composable
    override fun Render(view: APObjectView, onClick: (() -> Unit)?) {
        Entry {
            EntryHeader(kind, view.authorLabel)
            // A missing or non-object extensions.kimi becomes an empty event, so the header still
            // shows and the body draws nothing.
            Body(view.kimiEvent() ?: JsonObject(emptyMap()))
        }
    }

    @Composable
    protected abstract fun Body(event: JsonObject)
}

/** Text of a string field; other JSON pretty-printed. */
private fun JsonObject.text(key: String): String? =
    this[key]?.let { it.stringOrNull() ?: pretty.encodeToString(JsonElement.serializer(), it) }

open class KimiTextRenderer(type: String, kind: String) : KimiRenderer(type, kind) {
    @Composable
    override fun Body(event: JsonObject) {
        // An absent key gives null and no Text, while a non-string value, such as a number, shows
        // as its JSON form.
        event.text("text")?.let { Text(it) }
    }
}

class KimiSessionRenderer : KimiRenderer("kimi.session", "session") {
    @Composable
    override fun Body(event: JsonObject) {
        event.text("session_id")?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
    }
}

class KimiUserMessageRenderer : KimiTextRenderer("kimi.user_message", "user")

class KimiAssistantMessageRenderer : KimiTextRenderer("kimi.assistant_message", "assistant")

class KimiThoughtRenderer : KimiTextRenderer("kimi.thought", "thought")

class KimiToolCallRenderer : KimiRenderer("kimi.tool_call", "tool call") {
    @Composable
    override fun Body(event: JsonObject) {
        event.text("name")?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        event.text("arguments")?.let { CodeBlock(it) }
    }
}

class KimiToolResultRenderer : KimiRenderer("kimi.tool_result", "tool result") {
    @Composable
    override fun Body(event: JsonObject) {
        event.text("output")?.let { CodeBlock(it) }
    }
}
