/*
 * Stops a request before it reaches the network when the system reports no connected active
 * network, and throws NoInternetException instead.
 */
package pl.zenreno.network.interceptor

import android.content.Context
import android.net.ConnectivityManager
import okhttp3.Interceptor
import okhttp3.Response
import pl.zenreno.network.error.NoInternetException

class CheckInternetInterceptor(private val context: Context) : Interceptor {

    @Throws(NoInternetException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A null active network counts as offline. The thrown IOException reaches any interceptor
        // earlier in the chain, such as ErrorHandlerInterceptor.
        if (activeNetwork != null && activeNetwork.isConnected) {
            val request = chain.request()
            return chain.proceed(request)
        } else {
            throw NoInternetException()
        }
    }
}
