package pl.zenreno.network

import android.os.Looper
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.zenreno.network.error.HttpError
import pl.zenreno.network.error.HttpErrorHandler
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Example: run with `mvn -B test -Dtest=Example`. Robolectric hosts the Android part (the
 * application context and the main looper); a MockWebServer on this machine greets by name.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    class Greeting(val text: String, val client: String)

    interface GreetingApi {
        @GET("greeting")
        fun greet(@Query("name") name: String): Single<Greeting>
    }

    private val server = MockWebServer().apply {
        // The dispatcher answers by request content, not queue order, so any number of calls can
        // be made.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.requestUrl.queryParameter("name").orEmpty()
                return when {
                    // The check needs the exact value, which the default field Authorization and
                    // format "Bearer %s" produce from the token set below.
                    request.getHeader("Authorization") != "Bearer secret" ->
                        MockResponse().setResponseCode(401)
                    // A blank or missing name gets the 400 validation body that ErrorConverter
                    // parses.
                    name.isBlank() -> MockResponse().setResponseCode(400).setBody(
                        """{"message": "Invalid", "validationErrors": {"name": "must not be empty"}}"""
                    )
                    else -> MockResponse().setBody(
                        """{"text": "Hello, $name!", "client": "${request.getHeader("X-Client")}"}"""
                    )
                }
            }
        }
    }

    @Test
    fun run() {
        server.start()
        val restManager = RestBuilder(RuntimeEnvironment.getApplication(), server.url("/").toString())
            .apply {
                // Sent with every request; it shows up as the client field of the greeting.
                headers = mapOf("X-Client" to "example")
                subscribeScheduler = Schedulers.trampoline()
                httpErrorHandler = object : HttpErrorHandler {
                    override fun handleError(httpError: HttpError) {
                        println("HttpError handler: ${httpError.code} ${httpError.type} ${httpError.requestType}")
                    }
                }
            }
            .build()
        // Set before any call; without it each request would get 401 from the dispatcher.
        restManager.refreshToken("secret")
        val api = restManager.apiProvider.provide(GreetingApi::class.java)

        val greeting = api.greet("Ann").blockingGet()
        println("Greeting: ${greeting.text} (client ${greeting.client})")

        // The map only runs on success. The 400 for the blank name goes to onErrorReturn, where
        // the HttpException is turned into an ApiError and printed.
        val error = api.greet("").map { "unexpected" }.onErrorReturn { throwable ->
            val apiError = restManager.errorConverter.convert(throwable)!!
            "ApiError: ${apiError.statusCode} ${apiError.message} ${apiError.validationErrors}"
        }.blockingGet()
        println(error)
        // Idling the main looper lets the HttpError handler print the 400 it was sent.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }
}
