/*
 * Checks that RestBuilder settings shape the client that RestManager builds. The settings cover
 * JSON parsing with type adapters, fixed headers and the token, timeouts, interceptors and
 * logging, all against a MockWebServer. The restManager helper points the base URL at /api/, runs
 * Rx on the trampoline, then applies the settings each test passes in. Each test queues exactly as
 * many responses as it sends calls.
 */
package pl.zenreno.network

import com.google.gson.JsonDeserializer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.zenreno.network.interceptor.AddHeadersInterceptor
import pl.zenreno.network.interceptor.CheckInternetInterceptor
import pl.zenreno.network.interceptor.ErrorHandlerInterceptor
import pl.zenreno.network.interceptor.TokenInterceptor
import retrofit2.http.GET
import retrofit2.http.Path

@RunWith(RobolectricTestRunner::class)
class RestManagerTest {

    class Event(val name: String, val day: LocalDate)

    interface EventApi {
        @GET("events/{id}")
        fun event(@Path("id") id: Int): Single<Event>
    }

    private val server = MockWebServer()

    /**
     * The base URL ends in /api/ so relative API paths resolve beneath it.
     */
    private fun restManager(settings: RestBuilder.() -> Unit = {}) =
        RestBuilder(RuntimeEnvironment.getApplication(), server.url("/api/").toString())
            .apply { subscribeScheduler = Schedulers.trampoline() }
            .apply(settings)
            .build()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun typedApiCallParsesJsonWithTypeAdapters() {
        server.enqueue(MockResponse().setBody("""{"name": "Launch", "day": "2026-12-17"}"""))
        val restManager = restManager {
            // Registers a deserializer that turns the JSON date string into a LocalDate through
            // the Gson that RestManager builds.
            gsonTypeAdapters = listOf(GsonTypeAdapter(LocalDate::class.java,
                JsonDeserializer { json, _, _ -> LocalDate.parse(json.asString) }))
        }

        val event = restManager.apiProvider.provide(EventApi::class.java).event(7).blockingGet()

        assertEquals("Launch", event.name)
        assertEquals(LocalDate.of(2026, 12, 17), event.day)
        val request = server.takeRequest()
        assertEquals("GET", request.method)
        // The relative "events/{id}" with id 7 resolves under the base path to /api/events/7.
        assertEquals("/api/events/7", request.path)
    }

    @Test
    fun headersAndTokenAreSentUntilTokenIsCleared() {
        repeat(4) { server.enqueue(MockResponse()) }
        val restManager = restManager {
            headers = mapOf("X-Client" to "test")
            tokenHeaderField = "X-Token"
            tokenHeaderFormat = "Token %s"
        }
        // The request already has its own X-Client, to see whether the configured header replaces
        // it or is added to it.
        val request = Request.Builder().url(server.url("/")).header("X-Client", "caller").build()

        restManager.newCall(request).execute().close()
        restManager.refreshToken("first")
        restManager.newCall(request).execute().close()
        restManager.refreshToken("second")
        restManager.newCall(request).execute().close()
        restManager.refreshToken(null)
        restManager.newCall(request).execute().close()

        val tokens = List(4) { server.takeRequest() }.map {
            // Both values arrive with the caller's first, so the configured header is added and
            // does not overwrite.
            assertEquals(listOf("caller", "test"), it.headers.values("X-Client"))
            it.getHeader("X-Token")
        }
        // There is no token before the first refresh. Each refresh applies "Token %s" to the new
        // value, and refreshing with null stops the header again.
        assertEquals(listOf(null, "Token first", "Token second", null), tokens)
    }

    @Test
    fun clientIsBuiltFromSettings() {
        server.enqueue(MockResponse())
        val seen = mutableListOf<String>()
        val application = Interceptor { seen += "application"; it.proceed(it.request()) }
        // This one logs the X-Client it sees, to show the headers were added before network
        // interceptors run.
        val network = Interceptor { seen += "network ${it.request().header("X-Client")}"; it.proceed(it.request()) }
        val restManager = restManager {
            headers = mapOf("X-Client" to "test")
            readTimeout = 3
            writeTimeout = 4
            timeoutTimeUnit = TimeUnit.MINUTES
            applicationInterceptors = listOf(application)
            networkInterceptors = listOf(network)
        }

        restManager.newCall(Request.Builder().url(server.url("/")).build()).execute().close()

        // The application interceptor runs before the network one, and the network one already
        // sees X-Client "test".
        assertEquals(listOf("application", "network test"), seen)
        val client = restManager.okHttpClient
        // 3 minutes is 3 × 60 000 = 180 000 ms; 4 minutes likewise gives 240 000 ms.
        assertEquals(180_000, client.readTimeoutMillis())
        assertEquals(240_000, client.writeTimeoutMillis())
        // The built-in interceptors come first in this fixed order and the caller's application
        // interceptors last. Network interceptors are kept in a separate list, so they do not
        // appear here.
        assertEquals(
            listOf(AddHeadersInterceptor::class.java, TokenInterceptor::class.java,
                HttpLoggingInterceptor::class.java, ErrorHandlerInterceptor::class.java,
                CheckInternetInterceptor::class.java, application.javaClass),
            client.interceptors().map { it.javaClass })
    }

    @Test
    fun loggingLevelReachesTheLog() {
        server.enqueue(MockResponse().setBody("logged body"))
        val messages = mutableListOf<String>()
        // Collects records from the java.util.logging logger named after OkHttpClient, where the
        // test expects HttpLoggingInterceptor's output to land.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { messages += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)

        restManager { loggingLevel = LoggingLevel.BODY }
            .newCall(Request.Builder().url(server.url("/")).build()).execute().close()

        // Removed again so the shared logger does not keep collecting in later tests.
        logger.removeHandler(handler)
        // Only the BODY level logs the response body text.
        assertTrue("logged body" in messages)
    }
}
