/*
 * Checks that RxSchedulersCallAdapterFactory moves the HTTP call onto one scheduler and delivers
 * the result on another. It also checks that the factory declines return types it does not handle.
 * Two TestSchedulers run nothing until triggerActions is called, which makes each step visible in
 * turn.
 */
package pl.zenreno.network

import io.reactivex.Single
import io.reactivex.schedulers.TestScheduler
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.http.GET

class RxSchedulersCallAdapterFactoryTest {

    interface TextApi {
        @GET("text")
        fun text(): Single<ResponseBody>
    }

    private val server = MockWebServer()
    private val subscribeScheduler = TestScheduler()
    /**
     * A separate scheduler, so subscription and delivery can be advanced one at a time.
     */
    private val observeScheduler = TestScheduler()
    private val retrofit = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .addCallAdapterFactory(RxSchedulersCallAdapterFactory.create(subscribeScheduler, observeScheduler))
        .build()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun callRunsOnSubscribeSchedulerAndDeliversOnObserveScheduler() {
        server.enqueue(MockResponse().setBody("delivered"))
        val observer = retrofit.create(TextApi::class.java).text().map { it.string() }.test()

        // Subscribing alone sends nothing, because the call waits for the subscribe scheduler.
        assertEquals(0, server.requestCount)
        subscribeScheduler.triggerActions()
        assertEquals(1, server.requestCount)
        // The response has arrived, but the value waits for the observe scheduler.
        observer.assertNoValues()
        observeScheduler.triggerActions()
        observer.assertValue("delivered")
    }

    @Test
    fun nonRxReturnTypeGetsNoAdapter() {
        val factory = RxSchedulersCallAdapterFactory.create(subscribeScheduler, observeScheduler)

        // Returning null tells Retrofit this factory cannot adapt the type, so other factories are
        // tried.
        assertNull(factory.get(String::class.java, arrayOf(), retrofit))
    }
}
