/*
 * Checks how failures reach both the caller and the configured error handlers, using a local
 * MockWebServer and Robolectric's main looper. One RestManager per test records every HttpError
 * and NetworkError into lists. The handlers are reached through the main looper, so each test
 * first checks that the list is still empty and only then idles the looper. The last test reads
 * error bodies through errorConverter for a typed Retrofit API.
 */
package pl.zenreno.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.zenreno.network.error.HttpError
import pl.zenreno.network.error.HttpErrorHandler
import pl.zenreno.network.error.NetworkError
import pl.zenreno.network.error.NetworkErrorHandler
import pl.zenreno.network.error.NoInternetException
import retrofit2.http.Body
import retrofit2.http.POST

@RunWith(RobolectricTestRunner::class)
class ErrorHandlingTest {

    interface FormApi {
        @POST("form")
        fun send(@Body form: Map<String, String>): Completable
    }

    private val server = MockWebServer()
    private val httpErrors = mutableListOf<HttpError>()
    private val networkErrors = mutableListOf<NetworkError>()

    /**
     * Built once per test instance against the root of the mock server, so every test shares the
     * same handlers and lists.
     */
    private val restManager = RestBuilder(RuntimeEnvironment.getApplication(), server.url("/").toString())
        .apply {
            // Trampoline runs the Rx calls on the calling thread, so blockingGet in
            // errorConverterReadsErrorBody returns without a separate worker.
            subscribeScheduler = Schedulers.trampoline()
            httpErrorHandler = object : HttpErrorHandler {
                override fun handleError(httpError: HttpError) {
                    httpErrors += httpError
                }
            }
            networkErrorHandler = object : NetworkErrorHandler {
                override fun handleError(error: NetworkError) {
                    networkErrors += error
                }
            }
        }
        .build()

    private val request = Request.Builder().url(server.url("/")).build()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun httpErrorReachesCallerAndHandlerOnMainThread() {
        server.enqueue(MockResponse().setResponseCode(404))

        val response = restManager.newCall(request).execute()
        // The handler has not run yet after execute returns; it runs only once the main looper is
        // idled below.
        assertTrue(httpErrors.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(404, response.code())
        // A GET answered with 404 becomes exactly one HttpError of type NOT_FOUND, classed as a
        // READ request.
        assertEquals(HttpError.Type.NOT_FOUND, httpErrors.single().type)
        assertEquals(HttpError.RequestType.READ, httpErrors.single().requestType)
    }

    @Test
    fun networkFailureReachesHandlerAndIsRethrown() {
        // With the server down the connection is refused, and the IOException reaches both the
        // caller and the handler.
        server.shutdown()

        val exception = assertThrows(IOException::class.java) { restManager.newCall(request).execute() }

        assertTrue(networkErrors.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        val error = networkErrors.single()
        // The handler gets the very exception the caller caught, not a copy or a wrapper.
        assertSame(exception, error.throwable)
        assertEquals(NetworkError.Reason.NO_CONNECTION, error.reason)
    }

    @Test
    fun offlineDeviceSendsNothing() {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes Robolectric report the device as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null)

        assertThrows(NoInternetException::class.java) { restManager.newCall(request).execute() }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(NetworkError.Reason.NO_INTERNET, networkErrors.single().reason)
        // The offline check fails the call before anything is sent, so the server records zero
        // requests.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun errorConverterReadsErrorBody() {
        // The two responses are served in queue order: the first send gets 400 with a JSON body,
        // the second gets 500 with no body.
        server.enqueue(MockResponse().setResponseCode(400).setBody(
            """{"message": "Invalid", "validationErrors": {"name": "must not be empty"}}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val api = restManager.apiProvider.provide(FormApi::class.java)

        // Completable.blockingGet returns the error it ended with instead of throwing, and that
        // HttpException is handed to convert.
        val validation = restManager.errorConverter.convert(api.send(mapOf("name" to "")).blockingGet()!!)!!
        val empty = restManager.errorConverter.convert(api.send(emptyMap()).blockingGet()!!)!!

        assertEquals(400, validation.statusCode)
        assertEquals("Invalid", validation.message)
        assertEquals(mapOf("name" to "must not be empty"), validation.validationErrors)
        assertEquals(500, empty.statusCode)
        // The 500 has an empty body, so convert skips parsing and reports a null message and an
        // empty map instead of failing.
        assertNull(empty.message)
        assertTrue(empty.validationErrors.isEmpty())
        // A throwable that is not an HttpException yields null.
        assertNull(restManager.errorConverter.convert(IOException()))
    }
}
