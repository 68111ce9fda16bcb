/*
 * Checks the HTTPS trust settings of RestBuilder against a MockWebServer that serves a self-signed
 * certificate for localhost. Each call to get queues one response and builds a fresh RestManager
 * with the given settings, so trust decisions are made per client. The tests cover trusting all
 * certificates, trusting a single given certificate, and refusing a trusted certificate whose host
 * name does not match.
 */
package pl.zenreno.network

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpsTest {

    private val serverCertificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer().apply {
        useHttps(HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false)
    }

    /**
     * Builds a new RestManager per call, so settings from one call never carry into the next.
     */
    private fun get(settings: RestBuilder.() -> Unit): String {
        server.enqueue(MockResponse().setBody("secure"))
        val restManager = RestBuilder(RuntimeEnvironment.getApplication(), server.url("/").toString())
            .apply(settings)
            .build()
        return restManager.newCall(Request.Builder().url(server.url("/")).build()).execute().body()!!.string()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun trustingAllCertificatesReachesSelfSignedServer() {
        assertEquals("secure", get { trustingAllCertificates = true })
    }

    @Test
    fun givenCertificateIsTheOnlyOneTrusted() {
        // The server's own certificate, given as the only trusted one, lets the handshake succeed.
        assertEquals("secure", get { certificate = serverCertificate.certificate() })

        val other = HeldCertificate.Builder().build()
        // A certificate other than the server's fails the handshake itself.
        assertThrows(SSLHandshakeException::class.java) { get { certificate = other.certificate() } }
    }

    @Test
    fun givenCertificateForAnotherHostIsRefused() {
        // This certificate names only impostor.example, not localhost.
        val impostor = HeldCertificate.Builder().addSubjectAlternativeName("impostor.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(impostor).build().sslSocketFactory(), false)

        // Even though the served certificate is the trusted one, the host name check still runs
        // and rejects it after the handshake.
        assertThrows(SSLPeerUnverifiedException::class.java) { get { certificate = impostor.certificate() } }
    }
}
