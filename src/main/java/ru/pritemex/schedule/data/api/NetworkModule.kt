/*
 * Builds one shared ApiService on first use and returns that same instance until reset() clears
 * it. The interceptor reads the token from SessionStore on every request, so a new token applies
 * at once. The base URL is read only when the client is built, so a new URL takes effect only
 * after reset().
 */
package ru.pritemex.schedule.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.pritemex.schedule.data.session.SessionStore

object NetworkModule {
    @Volatile private var api: ApiService? = null

    fun api(sessionStore: SessionStore): ApiService {
        api?.let { return it }
        synchronized(this) {
            // The second check stops two threads that both passed the first check from each
            // building a client. Once one exists, any other sessionStore passed in is ignored.
            api?.let { return it }
            val created = create(sessionStore)
            api = created
            return created
        }
    }

    /** Сбросить клиент: следующий вызов api() создаст Retrofit заново. */
    fun reset() {
        synchronized(this) { api = null }
    }

    private fun create(sessionStore: SessionStore): ApiService {
        val authInterceptor = Interceptor { chain ->
            val token = sessionStore.tokenBlocking()
            val request = if (token.isNullOrBlank()) {
                chain.request()
            } else {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            }
            chain.proceed(request)
        }

        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // Retrofit rejects a base URL whose path does not end in "/".
        val baseUrl = sessionStore.apiBaseUrlBlocking()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiService::class.java)
    }
}
