package dev.allpub.android.data

import android.net.Uri

/**
 * Адреса медиа на localhost / 127.0.0.1 с телефона недоступны, поэтому схему и
 * хост переписываем на установленный базовый URL API; путь не трогаем.
 * Прочие адреса и адреса, которые не удалось разобрать, возвращаются как есть.
 */
fun resolveMediaUrl(url: String): String {
    return try {
        val source = Uri.parse(url)
        if (source.scheme !in listOf("http", "https") ||
            source.host !in listOf("localhost", "127.0.0.1")
        ) {
            return url
        }
        val base = Uri.parse(SessionManager.baseUrl)
        source.buildUpon()
            .scheme(base.scheme)
            .encodedAuthority(base.encodedAuthority)
            .build()
            .toString()
    } catch (e: Exception) {
        url
    }
}
