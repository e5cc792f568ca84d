/*
 * Drives a 3-D Secure authentication. authenticate creates a transaction and launches an
 * AuthenticationCoroutine that talks to the backend. That coroutine calls back into handleStatus,
 * startChallenge or closeTransaction. A challenge passes control to the transaction, which reports
 * its outcome through the ChallengeStatusReceiver overrides here. Each of those outcomes notifies
 * the listener, if set, and closes the transaction. authenticate must run before any method that
 * touches transaction.
 */
package app.threeds

import app.threeds.api.RequestSerializer
import app.threeds.api.ThreeDSClient
import app.threeds.api.ThreeDSService
import app.threeds.api.Transaction

import android.app.Activity
import android.os.Build

import co.omise.android.threeds.ThreeDSListener
import co.omise.android.threeds.core.ChallengeStatusReceiver
import co.omise.android.threeds.core.TLSPatch
import co.omise.android.threeds.core.ThreeDSConfig
import co.omise.android.threeds.data.AuthenticationResponse
import co.omise.android.threeds.data.models.ChallengeInformation
import co.omise.android.threeds.data.models.TransactionStatus
import co.omise.android.threeds.errors.SDKRuntimeException
import co.omise.android.threeds.events.CompletionEvent
import co.omise.android.threeds.events.ProtocolErrorEvent
import co.omise.android.threeds.events.RuntimeErrorEvent

import java.security.GeneralSecurityException
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * AuthenticationFlow is the facade class for the whole authn flow that also holds [ThreeDSClient]
 * and [ThreeDSListener] to communicate with the backend.
 */
class AuthenticationFlow(
        private val activity: Activity,
        private val threeDsService: ThreeDSService,
        var listener: ThreeDSListener? = null,
        val client: ThreeDSClient = defaultClient(),
        private val coroutineScope: CoroutineScope = CoroutineScope(Job() + Dispatchers.Default)
) : ChallengeStatusReceiver {
    /**
     * Set only by authenticate. Reading it earlier throws UninitializedPropertyAccessException. A
     * second authenticate call replaces it.
     */
    lateinit var transaction: Transaction

    fun authenticate(transactionId: String) {
        transaction = threeDsService.createTransaction()
        // With the default scope this runs on Dispatchers.Default, so listener callbacks from the
        // coroutine arrive off the main thread.
        coroutineScope.launch { AuthenticationCoroutine(this@AuthenticationFlow, transactionId).run() }
    }

    fun startChallenge(response: AuthenticationResponse) {
        // These exceptions reach the coroutine's SDKRuntimeException catch, which reports them and
        // closes the transaction.
        val ares = response.ares ?: throw SDKRuntimeException("ARes was null.")
        val areq = response.areq ?: throw SDKRuntimeException("AReq was null.")

        // A missing acsSignedContent is passed as an empty string. This flow is the receiver for
        // the challenge result, and the timeout is given in minutes from the config.
        transaction.doChallenge(
                activity,
                ChallengeInformation(
                        messageVersion = ares.messageVersion,
                        threeDSServerTransactionID = ares.threeDSServerTransID,
                        acsTransactionID = ares.acsTransID,
                        acsSignedContent = ares.acsSignedContent ?: "",
                        threeDSRequestorAppUrl = null,
                        sdkReferenceNumber = areq.sdkReferenceNumber,
                        sdkTransactionID = ares.sdkTransID
                ),
                this,
                ThreeDSConfig.default.sdkMaximumTimeoutMins
        )
    }

    /**
     * The challenge outcome goes through the same status handling as a frictionless AUTHENTICATED
     * response.
     */
    override fun completed(completionEvent: CompletionEvent) {
        handleStatus(completionEvent.transactionStatus)
    }

    override fun cancelled() {
        listener?.onError(SDKRuntimeException("Cancelled."))
        closeTransaction()
    }

    override fun timedout() {
        listener?.onError(SDKRuntimeException("Timed out."))
        closeTransaction()
    }

    override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) {
        listener?.onError(SDKRuntimeException("Protocol error.", cause = protocolErrorEvent.errorMessage))
        closeTransaction()
    }

    override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) {
        listener?.onError(SDKRuntimeException("Runtime error cause: $runtimeErrorEvent"))
        closeTransaction()
    }

    /**
     * Any status other than AUTHENTICATED, for example a challenge that ends rejected, is reported
     * as an error carrying its value. The transaction is closed in both branches.
     */
    fun handleStatus(status: TransactionStatus) {
        when (status) {
            TransactionStatus.AUTHENTICATED -> listener?.onAuthenticated()
            else -> listener?.onError(SDKRuntimeException("Authentication failed with transStatus: ${status.value}"))
        }
        closeTransaction()
    }

    fun closeTransaction() {
        transaction.close()
    }

    companion object {
        /**
         * Builds a new client on each call, using the same millisecond timeout for connect, write
         * and read.
         */
        fun defaultClient(): ThreeDSClient {
            val timeout = ThreeDSConfig.default.requestMaximumTimeoutMillis
            val okHttpClientBuilder = OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)

            // Patch for Android 5.0 and below
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // Runs on API 22 and above: connections are limited to TLS 1.2 and three
                // AES-128-GCM ECDHE/DHE suites.
                okHttpClientBuilder.connectionSpecs(Collections.singletonList(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
                        )
                        .build())
                )
            } else {
                // On API 21 and below, TLSPatch supplies the socket factory and the system trust
                // manager instead.
                try {
                    okHttpClientBuilder.sslSocketFactory(TLSPatch.TLSSocketFactory(), TLSPatch.systemDefaultTrustManager())
                } catch (exc: GeneralSecurityException) {
                    // Keep the default socket factory
                }
            }
            return ThreeDSClient(
                    okHttpClientBuilder.build(),
                    RequestSerializer()
            )
        }
    }
}
