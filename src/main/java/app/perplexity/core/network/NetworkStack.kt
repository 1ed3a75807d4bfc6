/*
 * Owns one lazily built OkHttp client and one Retrofit instance, and hands them to Retrofit
 * service proxies and to OkHttp-based streaming clients. Because every client shares
 * ClientHeadersInterceptor, which reads the providers and metadata back from this stack, the
 * provider lambdas are re-run on each request. Construction does no network work; the client is
 * built on the first create call.
 */
package app.perplexity.core.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class NetworkStack internal constructor(
    internal val headersProvider: AuthHeadersProvider = AuthHeadersProvider.None,
    private val authenticator: Authenticator? = null,
    internal val deviceIdProvider: () -> String = { "" },
    internal val clientMetadata: PerplexityClientMetadata = PerplexityClientMetadata(),
    internal val acceptLanguageProvider: () -> String = {
        Locale.getDefault().toLanguageTag()
    },
    private val platformUserAgentProvider: () -> String = {
        System.getProperty("http.agent").orEmpty()
    },
    private val baseUrl: String = System.getProperty("api.baseUrl") ?: "https://www.perplexity.ai/",
) {
    // Built on first use and shared by Retrofit and every streaming client from this stack. The
    // authenticator is attached only when one was given.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(ClientHeadersInterceptor(this))
            .apply { authenticator?.let { authenticator(it) } }
            .build()
    }

    private val retrofit: Retrofit by lazy {
        // Unknown response fields are ignored, absent nullable fields decode as null, and invalid
        // values fall back to property defaults instead of failing.
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
        }
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType())
            )
            .build()
    }

    fun createApi(): PerplexityApi = create(PerplexityApi::class.java)

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

    fun createRecentThreadUpdatesClient(): RecentThreadUpdatesClient {
        return OkHttpRecentThreadUpdatesClient(client, headersProvider, "${baseUrl.trimEnd('/')}/rest/sse/recent_thread_updates")
    }

    fun createThreadReconnectClient(): ThreadReconnectClient {
        return OkHttpThreadReconnectClient(client, headersProvider, baseUrl)
    }

    fun createComputerAskClient(): ComputerAskClient {
        // Builds a fresh search-ask client for the wrapper rather than reusing an existing one.
        return SseComputerAskClient(
            searchAskClient = createSearchAskClient(),
            deviceIdProvider = deviceIdProvider,
        )
    }

    fun createSearchAskClient(): SearchAskClient {
        return OkHttpSearchAskClient(client, headersProvider, baseUrl)
    }

    fun createEntryCreationEventsClient(): EntryCreationEventsClient {
        return OkHttpEntryCreationEventsClient(client, headersProvider, "${baseUrl.trimEnd('/')}/rest/sse/entry_creation_events")
    }

    // With product "P", version "1.2" and a blank platform agent, the result is "P/1.2 (Android)";
    // with the agent "Dalvik/2.1.0" it is "P/1.2 (Dalvik/2.1.0)".
    internal fun clientUserAgent(): String {
        val agent = platformUserAgentProvider().trim().ifBlank { null }
        return buildString {
            append(clientMetadata.userAgentProduct)
            append('/')
            append(clientMetadata.appVersion)
            if (agent == null) {
                append(" (Android)")
            } else {
                append(" (")
                append(agent)
                append(')')
            }
        }
    }
}
