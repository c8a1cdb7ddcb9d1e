package dev.allpub.android.data.model

import kotlinx.serialization.json.Json

/**
 * Единый настроенный Json для всех декодов, чтобы поведение не расходилось.
 */
object ApJson {
    /**
     * Retrofit also decodes through this instance via ApJsonHolder, so any flag change affects API
     * responses.
     */
    val instance: Json = Json {
        ignoreUnknownKeys = true   // неизвестные ключи не ломают декод
        coerceInputValues = true   // null для not-null полей и неизвестные значения enum -> default
        explicitNulls = false      // null-поля не пишутся
        isLenient = true           // мягкий парсинг входящего JSON
    }
}
