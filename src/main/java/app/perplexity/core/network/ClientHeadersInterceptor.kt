/*
 * Stamps every request sent through the stack's shared client with identification headers taken
 * from NetworkStack, then passes it down the chain. Fixed metadata headers are set first, then the
 * optional locale and device headers, then whatever the auth headers provider returns.
 */
package app.perplexity.core.network

import okhttp3.Interceptor
import okhttp3.Response

internal class ClientHeadersInterceptor(
    private val stack: NetworkStack,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().apply {
            // header() replaces any existing value with the same name, so a User-Agent set by the
            // caller is overwritten here.
            header("User-Agent", stack.clientUserAgent())
            header("x-app-version", stack.clientMetadata.appVersion)
            header("x-client-version", stack.clientMetadata.clientVersion)
            header("x-client-name", stack.clientMetadata.clientName)
            header("x-client-env", stack.clientMetadata.clientEnvironment)
            header("x-app-apiclient", stack.clientMetadata.apiClient)
            header("x-app-apiversion", stack.clientMetadata.apiVersion)
            // The providers are called on every request, and blank or whitespace-only results are
            // skipped rather than sent as empty headers.
            val acceptLanguage = stack.acceptLanguageProvider().trim().ifBlank { null }
            if (acceptLanguage != null) {
                header("Accept-Language", acceptLanguage)
            }
            val deviceId = stack.deviceIdProvider().trim().ifBlank { null }
            if (deviceId != null) {
                header("x-device-id", deviceId)
            }
            // Applied last, so a provider header with the same name replaces any value set above.
            stack.headersProvider.headers().forEach { (name, value) ->
                header(name, value)
            }
        }.build()
        return chain.proceed(request)
    }
}
