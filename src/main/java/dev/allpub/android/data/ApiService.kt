/*
 * Declares the AllPub REST endpoints as Retrofit suspend calls, which ApiClient binds to the
 * session base URL and the shared Json converter.
 */
package dev.allpub.android.data

import dev.allpub.android.data.model.AuthResponse
import dev.allpub.android.data.model.CreatePostRequest
import dev.allpub.android.data.model.ImageObject
import dev.allpub.android.data.model.LoginRequest
import dev.allpub.android.data.model.OrderedCollection
import dev.allpub.android.data.model.RegisterRequest
import dev.allpub.android.data.model.ThreadResponse
import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * HTTP-клиент для REST API AllPub.
 */
interface ApiService {

    /**
     * The paths have no leading slash, so they resolve under the base URL's own path, which
     * SessionManager's setter ends with a slash.
     */
    @POST("api/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @POST("api/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @GET("api/timeline")
    suspend fun timeline(): OrderedCollection

    /**
     * With encoded = true, the id goes into the path without being escaped again, so slashes or
     * percent escapes in it stay as given.
     */
    @GET("api/posts/{id}")
    suspend fun thread(@Path(value = "id", encoded = true) id: String): ThreadResponse

    /**
     * POST /api/upload — multipart. Возвращает ImageObject.
     */
    @Multipart
    @POST("api/upload")
    suspend fun upload(@Part file: MultipartBody.Part): ImageObject

    /**
     * The response stays a raw JsonObject, so none of its fields are checked while decoding.
     */
    @POST("api/posts")
    suspend fun createPost(@Body body: CreatePostRequest): JsonObject
}
