// Stand-ins for the 3DS SDK's challenge events.
package co.omise.android.threeds.events

import co.omise.android.threeds.data.models.TransactionStatus

class CompletionEvent(val transactionStatus: TransactionStatus)

class ProtocolErrorEvent(val errorMessage: Throwable)

data class RuntimeErrorEvent(val errorMessage: String)
