/*
 * Passes each request down the chain and reports failures to optional handlers without changing
 * the outcome. Error responses are still returned and IOExceptions are rethrown. Handler calls are
 * posted to the main looper, so they run only after intercept has returned or thrown.
 */
package pl.zenreno.network.interceptor

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import pl.zenreno.network.error.HttpError
import pl.zenreno.network.error.HttpErrorHandler
import pl.zenreno.network.error.NetworkError
import pl.zenreno.network.error.NetworkErrorHandler
import retrofit2.Retrofit

/**
 * This interceptor class handles http error responses and network errors and notifies subscribers if error occurrs.
 *
 * @param httpErrorHandler handler for http errors.
 * @param networkErrorHandler handler for network errors.
 */

class ErrorHandlerInterceptor(
    private val httpErrorHandler: HttpErrorHandler?,
    private val networkErrorHandler: NetworkErrorHandler?
) : Interceptor {

    internal var retrofit: Retrofit? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            val request = chain.request()
            val response = chain.proceed(request)
            // Any code outside 200..299 counts here, which matches HttpError's check, so its
            // constructor will not throw.
            if (!response.isSuccessful) {
                if (httpErrorHandler != null) {
                    val uiHandler = Handler(Looper.getMainLooper())
                    uiHandler.post {
                        // The HttpError is built inside the posted block, on the main thread, from
                        // the same response object that is returned to the caller.
                        val error = HttpError(response)
                        httpErrorHandler.handleError(error)
                    }
                }
            }
            return response
        } catch (exception: IOException) {
            if (networkErrorHandler != null) {
                val uiHandler = Handler(Looper.getMainLooper())
                uiHandler.post {
                    val networkError =
                        NetworkError(
                            chain.request(),
                            exception
                        )
                    networkErrorHandler.handleError(networkError)
                }
            }
            // Rethrowing keeps the failure visible to the caller, while the handler only observes
            // it.
            throw exception
        }

    }
}
