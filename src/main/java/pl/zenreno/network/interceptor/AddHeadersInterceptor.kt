/*
 * Adds each configured header to every outgoing request before passing it on. addHeader appends,
 * so an existing header with the same name is kept alongside the new one.
 */
package pl.zenreno.network.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AddHeadersInterceptor(private val headers: Map<String, String>) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        for ((key, value) in headers) {
            requestBuilder.addHeader(key, value)
        }
        return chain.proceed(requestBuilder.build())

    }
}
