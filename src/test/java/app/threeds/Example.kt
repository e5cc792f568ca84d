/*
 * Runs the whole flow once against a backend that answers with a challenge, using
 * DeviceThreeDSService, which answers each challenge with AUTHENTICATED at once. It prints the
 * listener calls and the request body instead of asserting.
 */
package app.threeds

import android.app.Activity

import app.threeds.api.*

import co.omise.android.threeds.ThreeDSListener
import co.omise.android.threeds.data.models.TransactionStatus
import co.omise.android.threeds.errors.SDKRuntimeException

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.*

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example : ThreeDSListener {
    override fun onAuthenticated() = println("authenticated")
    override fun onUnsupported() = println("unsupported")
    override fun onError(e: SDKRuntimeException) = println("error: ${e.message}")

    @Test
    fun authenticate() {
        val backend = MockWebServer()
        backend.enqueue(MockResponse().setBody("""{"status":"CHALLENGE","areq":{"sdkReferenceNumber":"r"},"ares":{
                "messageVersion":"2.1.0","threeDSServerTransID":"s","acsTransID":"a","sdkTransID":"d"}}"""))
        AuthenticationService.url = backend.url("/").toString()
        // runBlocking hands its own scope to the flow and waits for coroutines launched in it
        // before takeRequest runs.
        runBlocking {
            AuthenticationFlow(Activity(), DeviceThreeDSService(TransactionStatus.AUTHENTICATED), this@Example,
                    ThreeDSClient(OkHttpClient(), RequestSerializer()), this).authenticate("tx_1")
        }
        // takeRequest blocks until a request has arrived.
        println("The backend got: ${backend.takeRequest().body.readUtf8()}")
    }
}
