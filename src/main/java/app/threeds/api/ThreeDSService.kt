/*
 * Abstracts the device's 3DS SDK: each Transaction supplies the parameters sent to the backend,
 * may run a challenge that reports to a receiver, and has close to end it.
 */
package app.threeds.api

import android.app.Activity

import co.omise.android.threeds.core.ChallengeStatusReceiver
import co.omise.android.threeds.data.models.ChallengeInformation

interface ThreeDSService {
    fun createTransaction(): Transaction
}

interface Transaction {
    fun authenticationParameters(): AuthenticationParameters

    fun doChallenge(activity: Activity, challengeInformation: ChallengeInformation, receiver: ChallengeStatusReceiver,
            timeoutMins: Int)

    fun close()
}
