// Stand-in for the 3DS SDK's listener.
package co.omise.android.threeds

import co.omise.android.threeds.errors.SDKRuntimeException

interface ThreeDSListener {
    fun onAuthenticated()
    fun onUnsupported()
    fun onError(e: SDKRuntimeException)
}
