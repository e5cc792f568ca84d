/*
 * Runs one authentication request inside a coroutine and sends the result back to the
 * AuthenticationFlow that owns it. It builds the request from the transaction id and the flow's
 * transaction parameters, then, based on the returned status, reports, closes or starts a
 * challenge. Every exception is reported to the listener, and the transaction is closed.
 */
package app.threeds

import app.threeds.api.AuthenticationRequest
import app.threeds.api.AuthenticationService

import co.omise.android.threeds.data.models.TransactionStatus
import co.omise.android.threeds.errors.SDKRuntimeException

internal class AuthenticationCoroutine(
        private val flow: AuthenticationFlow,
        private val transactionId: String
) {

    suspend fun run() {
        val request = AuthenticationRequest(
                transactionId,
                flow.transaction.authenticationParameters()
        )

        try {
            with(flow.client) {
                AuthenticationService(httpClient, serializer).authenticate(request)
            }.also {
                val status = it.status
                when (status) {
                    TransactionStatus.AUTHENTICATED -> flow.handleStatus(status)
                    // Thrown here so the first catch reports this message and closes the
                    // transaction, just as it does when startChallenge throws for a null ARes or
                    // AReq.
                    TransactionStatus.FAILED -> throw SDKRuntimeException("Authentication failed.")
                    // also runs even when listener is null, because it acts on the null result, so
                    // the transaction is still closed.
                    TransactionStatus.UNSUPPORTED_VERSION -> flow.listener?.onUnsupported().also {
                        flow.closeTransaction()
                    }
                    TransactionStatus.CHALLENGE -> flow.startChallenge(it)
                }
            }
        } catch (exc: SDKRuntimeException) {
            flow.listener?.onError(exc)
            flow.closeTransaction()
        } catch (exc: Exception) {
            // Other failures, such as network or parsing errors, are wrapped so the listener only
            // ever sees SDKRuntimeException.
            flow.listener?.onError(SDKRuntimeException("Authentication request has failed.", cause = exc))
            flow.closeTransaction()
        }
    }
}
