package pl.zenreno.network

import android.content.Context
import com.google.gson.Gson
import io.reactivex.Scheduler
import java.security.cert.Certificate
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import pl.zenreno.network.error.HttpErrorHandler
import pl.zenreno.network.error.NetworkErrorHandler

/**
 * Settings of a RestManager. Set the properties, then call build().
 */
class RestBuilder(val context: Context, val baseUrl: String) {

    var headers: Map<String, String> = emptyMap()

    var tokenHeaderField: String = "Authorization"

    var tokenHeaderFormat: String = "Bearer %s"

    var loggingLevel: LoggingLevel = LoggingLevel.NONE

    var httpErrorHandler: HttpErrorHandler? = null

    var networkErrorHandler: NetworkErrorHandler? = null

    /**
     * Used for request and response bodies; when null, a Gson with gsonTypeAdapters is created.
     */
    var gson: Gson? = null

    var gsonTypeAdapters: List<GsonTypeAdapter> = emptyList()

    /**
     * Scheduler the Rx calls subscribe on; when null, Schedulers.io().
     */
    var subscribeScheduler: Scheduler? = null

    var readTimeout: Long = 10

    var writeTimeout: Long = 10

    var timeoutTimeUnit: TimeUnit = TimeUnit.SECONDS

    var applicationInterceptors: List<Interceptor> = emptyList()

    var networkInterceptors: List<Interceptor> = emptyList()

    var trustingAllCertificates: Boolean = false

    /**
     * The only certificate trusted for HTTPS, when set and trustingAllCertificates is false.
     */
    var certificate: Certificate? = null

    fun build(): RestManager = RestManagerImpl(this)
}
