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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Shared pretty-printing Json instance, reused rather than rebuilt on each render.
 */
private val pretty = Json { prettyPrint = true }

/** kimi.* typed event from the object's extensions. */
private fun APObjectView.kimiEvent(): JsonObject? =
    (raw["extensions"] as? JsonObject)?.get("kimi") as? JsonObject

@Composable
private fun EntryHeader(kind: String, author: String?) {
    // listOfNotNull drops a null author, so kind "thought" with no author labels as just
    // "THOUGHT".
    val label = listOfNotNull(kind.uppercase(), author).joinToString(" · ")
    Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun CodeBlock(text: String) {
    // Fills the row width so code blocks line up regardless of content length.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant) {
        Text(text, modifier = Modifier.padding(8.dp),
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            ))
    }
}
