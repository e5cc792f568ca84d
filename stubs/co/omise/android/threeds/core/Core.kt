// Stand-ins for the 3DS SDK's core types; TLSPatch's socket factory turns TLS 1.2 on for each socket.
package co.omise.android.threeds.core

import co.omise.android.threeds.events.CompletionEvent
import co.omise.android.threeds.events.ProtocolErrorEvent
import co.omise.android.threeds.events.RuntimeErrorEvent

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

interface ChallengeStatusReceiver {
    fun completed(completionEvent: CompletionEvent)
    fun cancelled()
    fun timedout()
    fun protocolError(protocolErrorEvent: ProtocolErrorEvent)
    fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent)
}

class ThreeDSConfig(val sdkMaximumTimeoutMins: Int, val requestMaximumTimeoutMillis: Long) {
    companion object {
        val default = ThreeDSConfig(sdkMaximumTimeoutMins = 5, requestMaximumTimeoutMillis = 30_000)
    }
}

object TLSPatch {
    fun systemDefaultTrustManager() = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers.first() as X509TrustManager

    class TLSSocketFactory : SSLSocketFactory() {
        private val factory = getDefault() as SSLSocketFactory
        override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
        override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean) = tls(factory.createSocket(socket, host, port, autoClose))
        override fun createSocket(host: String, port: Int) = tls(factory.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) = tls(factory.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int) = tls(factory.createSocket(host, port))
        override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress, localPort: Int) = tls(factory.createSocket(host, port, localHost, localPort))
        private fun tls(socket: Socket) = socket.apply { (this as SSLSocket).enabledProtocols = arrayOf("TLSv1.2") }
    }
}
