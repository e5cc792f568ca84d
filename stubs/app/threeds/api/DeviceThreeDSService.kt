// Stand-in for the device's 3DS SDK: a challenge ends with the cardholder's answer it was made with.
package app.threeds.api

import android.app.Activity

import co.omise.android.threeds.core.ChallengeStatusReceiver
import co.omise.android.threeds.data.models.ChallengeInformation
import co.omise.android.threeds.data.models.TransactionStatus
import co.omise.android.threeds.events.CompletionEvent

import java.util.UUID

class DeviceThreeDSService(private val cardholderAnswer: TransactionStatus) : ThreeDSService {
    override fun createTransaction() = object : Transaction {
        private val parameters = AuthenticationParameters(UUID.randomUUID().toString(), "device-3ds-sdk", "2.1.0")
        override fun authenticationParameters() = parameters
        // Completes at once with the fixed answer and ignores its other arguments, whereas a real
        // SDK first shows the cardholder a challenge.
        override fun doChallenge(activity: Activity, challengeInformation: ChallengeInformation,
                receiver: ChallengeStatusReceiver, timeoutMins: Int) = receiver.completed(CompletionEvent(cardholderAnswer))
        override fun close() = Unit
    }
}
