/*
 * Declares the Retrofit endpoints for token exchange, JWT refresh, email one-time-code sign-in and
 * TOTP challenge verification; each call suspends and returns a raw Response, so callers read the
 * HTTP status themselves.
 */
package app.perplexity.core.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {
    @POST("rest/auth/exchange")
    suspend fun exchange(@Body request: RemoteExchangeOAuthTokenRequest): Response<RemoteJwtTokenResponse>

    /**
     * Takes the whole header value, so the caller supplies any scheme prefix.
     */
    @GET("rest/auth/refresh_perplexity_jwt")
    suspend fun refresh(
        @Header("Authorization") authorization: String,
    ): Response<RemoteJwtTokenResponse>

    /**
     * Sent as a form body, and useNumericOtp goes out as true unless a caller overrides it.
     */
    @FormUrlEncoded
    @POST("api/auth/signin-email")
    suspend fun requestEmailOtp(
        @Field("email") email: String,
        @Field("useNumericOtp") useNumericOtp: Boolean = true,
    ): Response<Unit>

    @POST("api/auth/signin-otp")
    suspend fun signInWithOtp(@Body request: RemoteSignInWithOtpRequest): Response<RemoteSignInWithOtpResponse>

    @POST("api/auth/totp/mobile-challenge-verify")
    suspend fun verifyTotpChallenge(@Body request: RemoteTotpChallengeVerifyRequest): Response<RemoteTotpChallengeVerifyResponse>
}
