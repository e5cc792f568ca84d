// Stand-in for the 3DS SDK's error type.
package co.omise.android.threeds.errors

class SDKRuntimeException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
