package dev.allpub.android.plugin

import androidx.compose.runtime.Composable
import dev.allpub.android.data.model.APObjectView

/**
 * Renders one object type. Registered with the [PluginManager]; the feed ships
 * with a default set and [FallbackRenderer] guarantees unknown types still show.
 */
interface ObjectRenderer {
    /**
     * Order matters here: the manager picks the first registered renderer that claims the type.
     */
    fun supports(type: String): Boolean

    @Composable
    fun Render(view: APObjectView, onClick: (() -> Unit)?)
}
