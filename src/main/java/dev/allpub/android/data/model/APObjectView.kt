package dev.allpub.android.data.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Тонкая обёртка над сырым JsonObject объекта ActivityPub.
 * Читаем raw JsonObject, чтобы обрабатывать любые типы объектов без строгой десериализации.
 */
class APObjectView(val raw: JsonObject) {

    /**
     * Falls back to "Object" when no string type is read, so asNote is then null.
     */
    val type: String get() = raw["type"].stringOrNull() ?: "Object"
    val id: String? get() = raw["id"].stringOrNull()

    /** Разворачиваем в [Note], если это Note. */
    val asNote: Note? get() = if (type == "Note") Note.fromJson(raw) else null

    /** Подпись автора: preferredUsername -> name -> id; для строки — хвост URL. */
    val authorLabel: String?
        get() = when (val src = raw["attributedTo"]) {
            is JsonObject -> src["preferredUsername"].stringOrNull()
                ?: src["name"].stringOrNull()
                ?: src["id"].stringOrNull()
            is JsonPrimitive -> src.contentOrNull?.substringAfterLast('/')
            else -> null
        }

    /** Количество ответов, если есть коллекция replies. */
    val replyCount: Int? get() = (raw["replies"] as? JsonObject)?.get("totalItems")?.jsonPrimitive?.intOrNull
}
