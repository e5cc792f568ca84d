/*
 * Holds the HTTP client and serializer that a flow uses, the request shapes it sends, and a Gson
 * converter that writes these property names as the JSON keys.
 */
package app.threeds.api

import co.omise.android.threeds.data.AuthenticationResponse

import com.google.gson.Gson

import okhttp3.OkHttpClient

class ThreeDSClient(val httpClient: OkHttpClient, val serializer: RequestSerializer)

data class AuthenticationRequest(val transactionId: String, val parameters: AuthenticationParameters)

data class AuthenticationParameters(
        val sdkTransactionID: String,
        val sdkReferenceNumber: String,
        val messageVersion: String
)

class RequestSerializer {
    private val gson = Gson()

    fun serialize(request: AuthenticationRequest): String = gson.toJson(request)

    /**
     * A key missing from the JSON leaves its field null, even where the Kotlin type is non-null.
     */
    fun deserialize(json: String): AuthenticationResponse = gson.fromJson(json, AuthenticationResponse::class.java)
}
