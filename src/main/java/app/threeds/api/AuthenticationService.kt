/*
 * Turns an AuthenticationRequest into a JSON POST and the reply into an AuthenticationResponse,
 * both through the given RequestSerializer, and blocks the calling thread while the call runs.
 */
package app.threeds.api

import co.omise.android.threeds.data.AuthenticationResponse

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Posts to the backend's endpoint, [url], and throws when there is no 2xx answer. */
class AuthenticationService(
        private val httpClient: OkHttpClient,
        private val serializer: RequestSerializer
) {
    fun authenticate(request: AuthenticationRequest): AuthenticationResponse {
        val body = serializer.serialize(request).toRequestBody("application/json".toMediaType())
        // use closes the response on every path, including when the status check throws.
        httpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use {
            check(it.isSuccessful) { "Backend answered HTTP ${it.code}." }
            return serializer.deserialize(it.body!!.string())
        }
    }

    companion object {
        /**
         * Shared by all instances, and reading it before the first assignment throws.
         */
        lateinit var url: String
    }
}
