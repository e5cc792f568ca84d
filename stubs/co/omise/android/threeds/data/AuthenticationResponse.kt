// Stand-in for the 3DS SDK's backend answer.
package co.omise.android.threeds.data

import co.omise.android.threeds.data.models.TransactionStatus

class AuthenticationResponse(val status: TransactionStatus, val ares: ARes?, val areq: AReq?)

class ARes(
        val messageVersion: String, val threeDSServerTransID: String, val acsTransID: String,
        val acsSignedContent: String?, val sdkTransID: String
)

class AReq(val sdkReferenceNumber: String)
