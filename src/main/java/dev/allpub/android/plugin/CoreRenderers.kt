/*
 * Defines the built-in renderers that draw feed objects: notes, actor profiles, and a fallback for
 * every other type. Each one wraps its content in Entry, so all items share the same padding and
 * spacing. A renderer only draws the fields it finds and skips any that are null. Only
 * NoteRenderer passes onClick through, so only notes can be tapped.
 */
package dev.allpub.android.plugin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import dev.allpub.android.data.model.APObjectView
import dev.allpub.android.data.model.stringOrNull
import dev.allpub.android.data.resolveMediaUrl

/** The padded column that every entry of the feed sits in. */
@Composable
internal fun Entry(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // The clickable modifier is added only when a handler exists, so entries without one get no
    // click behaviour.
    val modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
}

class NoteRenderer : ObjectRenderer {
    override fun supports(type: String) = type == "Note"

    @Composable
    override fun Render(view: APObjectView, onClick: (() -> Unit)?) {
        // If the view does not read as a note, nothing is drawn at all, not even the empty Entry.
        val note = view.asNote ?: return
        Entry(onClick) {
            view.authorLabel?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            note.summary?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
            // Note content is HTML, so it is turned into styled text rather than shown with its
            // tags.
            note.content?.let { Text(AnnotatedString.fromHtml(it)) }
            for (attachment in note.attachments) {
                val url = attachment.urlString ?: continue
                // An attachment is drawn when its type is "Image" or its media type starts with
                // "image/". For example, type "Document" with "image/png" is drawn, but type
                // "Video" with a null media type is skipped.
                if (attachment.type != "Image" && attachment.mediaType?.startsWith("image/") != true) continue
                // The URL goes through resolveMediaUrl before loading, and the image height is
                // capped at 240dp.
                AsyncImage(resolveMediaUrl(url), attachment.name ?: "Image", Modifier.fillMaxWidth().heightIn(max = 240.dp))
            }
            view.replyCount?.let { Text("$it replies", style = MaterialTheme.typography.labelSmall) }
        }
    }
}

class ActorRenderer : ObjectRenderer {
    override fun supports(type: String) = type in setOf("Person", "Service", "Application", "Group", "Organization")

    @Composable
    override fun Render(view: APObjectView, onClick: (() -> Unit)?) {
        // onClick is not passed to Entry, so actor entries cannot be tapped.
        Entry {
            // Fields are read straight from the raw JSON, and any field for which stringOrNull
            // gives null is left out.
            view.raw["name"].stringOrNull()?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            view.raw["preferredUsername"].stringOrNull()?.let { Text("@$it", style = MaterialTheme.typography.labelLarge) }
            view.raw["summary"].stringOrNull()?.let { Text(AnnotatedString.fromHtml(it)) }
        }
    }
}

/** Claims every type, so no object is dropped from the feed. */
class FallbackRenderer : ObjectRenderer {
    override fun supports(type: String) = true

    @Composable
    override fun Render(view: APObjectView, onClick: (() -> Unit)?) {
        // Shows the type and, if present, the id, and ignores onClick.
        Entry {
            Text(view.type, style = MaterialTheme.typography.labelLarge)
            view.id?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
