/*
 * Builds one Retrofit ApiService for SessionManager's current base URL, caches it, and rebuilds it
 * only when that URL changes. The interceptor reads the API key on each request, so logging in or
 * out takes effect without a rebuild; with no key, no Authorization header is sent.
 */
package dev.allpub.android.data

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/** Единый клиент API; пересоздаётся после смены базового URL. */
object ApiClient {
    private var cachedBaseUrl: String? = null
    private var cachedService: ApiService? = null

    @Synchronized
    fun service(): ApiService {
        val baseUrl = SessionManager.baseUrl
        // This is a cache hit only when the stored URL equals the current one; otherwise both
        // cached fields are replaced below.
        cachedService?.let { if (cachedBaseUrl == baseUrl) return it }

        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    SessionManager.apiKey?.let { header("Authorization", "Bearer $it") }
                }.build()
                chain.proceed(request)
            }
            .build()

        val service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(
                ApJsonHolder.json.asConverterFactory("application/json".toMediaType()),
            )
            .build()
            .create(ApiService::class.java)

        // Both fields are set together under the lock, so a service is never paired with a
        // different URL.
        cachedBaseUrl = baseUrl
        cachedService = service
        return service
    }
}
