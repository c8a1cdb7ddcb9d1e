package dev.allpub.android.plugin

/**
 * Resolves the renderer for an object type. Built-in renderers win over the
 * fallback; the fallback wins over nothing — the feed never drops an object.
 */
class PluginManager(renderers: List<ObjectRenderer>) {

    /** Renderers in the order they were registered; FallbackRenderer goes last. */
    private val renderers: List<ObjectRenderer> =
        if (renderers.lastOrNull() is FallbackRenderer) renderers else renderers + FallbackRenderer()

    /**
     * Registration order breaks ties. first throws if no renderer supports the type.
     */
    fun rendererFor(type: String): ObjectRenderer =
        renderers.first { it.supports(type) }

    companion object {
        /**
         * This getter builds new renderer instances on every access.
         */
        val defaultRenderers: List<ObjectRenderer>
            get() = listOf(
                NoteRenderer(),
                ActorRenderer(),
                KimiSessionRenderer(),
                KimiUserMessageRenderer(),
                KimiAssistantMessageRenderer(),
                KimiThoughtRenderer(),
                KimiToolCallRenderer(),
                KimiToolResultRenderer(),
                FallbackRenderer(),
            )

        /**
         * Lazy, so built once on first use. The list already ends with FallbackRenderer, so none
         * is appended.
         */
        val default: PluginManager by lazy { PluginManager(defaultRenderers) }
    }
}
