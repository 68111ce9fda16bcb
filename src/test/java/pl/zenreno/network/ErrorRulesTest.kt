/*
 * Checks, without a server, the rules that classify HttpError and NetworkError. Responses and
 * requests are built in memory, so only the mapping from status code, method and exception is
 * exercised.
 */
package pl.zenreno.network

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import pl.zenreno.network.error.HttpError
import pl.zenreno.network.error.NetworkError
import pl.zenreno.network.error.NoInternetException

class ErrorRulesTest {

    private fun request(method: String) = Request.Builder().url("http://localhost/").method(method, null).build()

    /**
     * Builds a bare Response for the given code and method so HttpError can be constructed
     * directly.
     */
    private fun httpError(code: Int, method: String = "GET") = HttpError(
        Response.Builder().request(request(method)).protocol(Protocol.HTTP_1_1).code(code).message("").build()
    )

    @Test
    fun httpErrorTypeFollowsStatusCode() {
        // Each code is paired by position with the expected type below, e.g. 402 and 405 fall to
        // GENERAL, and codes below 300 or from 600 up to UNKNOWN.
        val codes = listOf(301, 400, 401, 402, 403, 404, 405, 499, 500, 599, 100, 600)

        assertEquals(
            listOf("REDIRECT", "VALIDATION", "AUTHORIZATION", "GENERAL", "FORBIDDEN", "NOT_FOUND",
                "GENERAL", "GENERAL", "SERVER", "SERVER", "UNKNOWN", "UNKNOWN"),
            codes.map { httpError(it).type.name })
        // A 2xx code such as 204 is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { httpError(204) }
    }

    @Test
    fun onlyGetAndHeadAreReads() {
        // HttpError and NetworkError agree: only GET and HEAD count as READ.
        val methods = listOf("GET", "HEAD", "DELETE", "OPTIONS")
        val expected = listOf("READ", "READ", "WRITE", "WRITE")

        assertEquals(expected, methods.map { httpError(500, it).requestType.name })
        assertEquals(expected, methods.map { NetworkError(request(it), IOException()).requestType.name })
    }

    @Test
    fun networkErrorReasonIsCheckedInOrder() {
        // The first two messages say Canceled, yet the type decides first: ConnectException stays
        // NO_CONNECTION and SocketTimeoutException stays TIMEOUT. Only a plain IOException whose
        // message holds CANCELED becomes CANCELED; other messages and a null message give UNKNOWN.
        val exceptions = listOf(NoInternetException(), ConnectException("Canceled"),
            SocketTimeoutException("Canceled"), IOException("CANCELED by caller"), IOException("reset"), IOException())

        assertEquals(
            listOf("NO_INTERNET", "NO_CONNECTION", "TIMEOUT", "CANCELED", "UNKNOWN", "UNKNOWN"),
            exceptions.map { NetworkError(request("GET"), it).reason.name })
    }
}
