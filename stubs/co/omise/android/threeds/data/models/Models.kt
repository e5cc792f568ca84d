// Stand-ins for the 3DS SDK's models; a status's value is its EMV transStatus letter.
package co.omise.android.threeds.data.models

enum class TransactionStatus(val value: String) {
    AUTHENTICATED("Y"),
    FAILED("N"),
    UNSUPPORTED_VERSION("U"),
    CHALLENGE("C")
}

data class ChallengeInformation(
        val messageVersion: String, val threeDSServerTransactionID: String, val acsTransactionID: String,
        val acsSignedContent: String, val threeDSRequestorAppUrl: String?, val sdkReferenceNumber: String,
        val sdkTransactionID: String
)
