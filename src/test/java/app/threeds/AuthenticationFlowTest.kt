/*
 * Drives AuthenticationFlow against a MockWebServer backend while the test class itself acts as
 * the listener, the 3DS service and its only transaction. Every callback appends to events, so
 * each case compares an ordered list of what reached the listener and the transaction. The
 * authenticate helper queues one reply, points AuthenticationService.url at the server and runs
 * the flow. The challenge test then calls the receiver that doChallenge stored.
 */
package app.threeds

import android.app.Activity
import android.os.Build

import app.threeds.api.*

import co.omise.android.threeds.ThreeDSListener
import co.omise.android.threeds.core.*
import co.omise.android.threeds.data.models.*
import co.omise.android.threeds.errors.SDKRuntimeException
import co.omise.android.threeds.events.*

import kotlinx.coroutines.*

import okhttp3.*
import okhttp3.mockwebserver.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AuthenticationFlowTest : ThreeDSListener, ThreeDSService, Transaction {
    /**
     * Each queued reply answers exactly one request, in queue order.
     */
    private val backend = MockWebServer()
    /**
     * Holds strings, classes, ChallengeInformation and numbers, hence Any, and is cleared at the
     * start of each authenticate.
     */
    private val events = mutableListOf<Any>()
    /**
     * Set only by doChallenge, so reading it before a challenge has run throws.
     */
    private lateinit var receiver: ChallengeStatusReceiver

    override fun onAuthenticated() { events += "authenticated" }
    override fun onUnsupported() { events += "unsupported" }
    /**
     * A failure with a cause adds two entries, its message and then the cause's class.
     */
    override fun onError(e: SDKRuntimeException) { events.addAll(listOfNotNull(e.message, e.cause?.javaClass)) }
    /**
     * Every run gets this same object, so all runs record into one events list.
     */
    override fun createTransaction() = this
    /**
     * These values reappear in the request body that the first test expects.
     */
    override fun authenticationParameters() = AuthenticationParameters("d", "r", "2.2.0")
    override fun close() { events += "closed" }
    override fun doChallenge(activity: Activity, challengeInformation: ChallengeInformation,
            receiver: ChallengeStatusReceiver, timeoutMins: Int) {
        // Records the challenge data and timeout but gives no answer, because the test drives the
        // stored receiver itself.
        events.addAll(listOf(challengeInformation, timeoutMins))
        this.receiver = receiver
    }

    /**
     * The reply body is {"status":status followed by rest, so rest must start with a comma to add
     * fields; for example, FAILED with an empty rest gives {"status":"FAILED"}. It returns the
     * events list itself, not a copy.
     */
    private fun authenticate(status: String, rest: String = "", code: Int = 200): List<Any> {
        events.clear()
        backend.enqueue(MockResponse().setResponseCode(code).setBody("""{"status":"$status"$rest}"""))
        AuthenticationService.url = backend.url("/").toString()
        // Dispatchers.Unconfined starts the coroutine on this thread, and the events returned
        // right after rely on the flow having finished by then.
        AuthenticationFlow(Activity(), this, this, ThreeDSClient(OkHttpClient(), RequestSerializer()),
                CoroutineScope(Dispatchers.Unconfined)).authenticate("tx_1")
        return events
    }

    @Test
    fun eachBackendStatusReachesTheListenerAndClosesOnce() {
        assertEquals(listOf("authenticated", "closed"), authenticate("AUTHENTICATED"))
        // takeRequest here yields the body of the first request, showing the serialized field
        // names.
        assertEquals("""{"transactionId":"tx_1","parameters":{"sdkTransactionID":"d","sdkReferenceNumber":"r","messageVersion":"2.2.0"}}""",
                backend.takeRequest().body.readUtf8())
        // FAILED is expected to reach the listener as an error with no cause.
        assertEquals(listOf("Authentication failed.", "closed"), authenticate("FAILED"))
        assertEquals(listOf("unsupported", "closed"), authenticate("UNSUPPORTED_VERSION"))
        // A 500 reply is expected to surface as an error whose cause is the IllegalStateException
        // thrown by AuthenticationService's check.
        assertEquals(listOf("Authentication request has failed.", IllegalStateException::class.java, "closed"),
                authenticate("", code = 500))
    }

    @Test
    fun aChallengeRunsOnTheAResAndAReqAndEachCallbackReportsAndCloses() {
        val areq = ""","areq":{"sdkReferenceNumber":"r"}"""
        // With areq present but no ares, Gson leaves ares null, and the flow is expected to report
        // that as an error.
        assertEquals(listOf("ARes was null.", "closed"), authenticate("CHALLENGE", areq))
        // There is no closed entry here: the transaction is expected to stay open while the
        // challenge waits for an answer, and the timeout passed is the config default.
        assertEquals(listOf(ChallengeInformation("2.2.0", "s", "a", "c", null, "r", "d"),
                ThreeDSConfig.default.sdkMaximumTimeoutMins), authenticate("CHALLENGE", """$areq,"ares":{
                "messageVersion":"2.2.0","threeDSServerTransID":"s","acsTransID":"a","acsSignedContent":"c","sdkTransID":"d"}"""))

        events.clear()
        // Each receiver call is expected to report once and close once, even when all six calls go
        // to the same receiver in a row.
        receiver.run {
            completed(CompletionEvent(TransactionStatus.AUTHENTICATED))
            completed(CompletionEvent(TransactionStatus.FAILED))
            cancelled()
            timedout()
            protocolError(ProtocolErrorEvent(IllegalStateException()))
            runtimeError(RuntimeErrorEvent("Lost."))
        }
        // FAILED's value N appears in its message, the protocol error's Throwable becomes the
        // cause, and the runtime error message embeds RuntimeErrorEvent's data-class toString.
        assertEquals(listOf("authenticated", "closed", "Authentication failed with transStatus: N", "closed",
                "Cancelled.", "closed", "Timed out.", "closed", "Protocol error.", IllegalStateException::class.java,
                "closed", "Runtime error cause: RuntimeErrorEvent(errorMessage=Lost.)", "closed"), events)
    }

    @Test
    fun theDefaultClientKeepsToTls12AndTheConfiguredTimeout() {
        val client = AuthenticationFlow.defaultClient().httpClient
        // All three timeouts are expected to equal the config's request timeout, 30000 ms in the
        // default config.
        assertEquals(List(3) { ThreeDSConfig.default.requestMaximumTimeoutMillis.toInt() },
                listOf(client.connectTimeoutMillis, client.writeTimeoutMillis, client.readTimeoutMillis))
        // single throws unless exactly one ConnectionSpec is set.
        val spec = client.connectionSpecs.single()
        assertEquals(listOf(TlsVersion.TLS_1_2), spec.tlsVersions)
        // Expects names such as TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, in this order; a null
        // cipherSuites, meaning all suites, would throw at !!.
        assertEquals(listOf("ECDHE_ECDSA", "ECDHE_RSA", "DHE_RSA").map { "TLS_${it}_WITH_AES_128_GCM_SHA256" },
                spec.cipherSuites!!.map { it.javaName })

        // Makes the device report API 21, so the assertion below covers what defaultClient builds
        // there.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 21)
        assertTrue(AuthenticationFlow.defaultClient().httpClient.sslSocketFactory is TLSPatch.TLSSocketFactory)
    }
}
