/*
 * Adds a formatted token header to each request while the mutable token is non-null.
 */
package pl.zenreno.network.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(
    private val tokenHeaderField: String,
    private val tokenHeaderFormat: String
) : Interceptor {
    var token: String? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        // The token is copied to a local, so the null check and the format see one value even if
        // token changes meanwhile. For example, format "Bearer %s" with "abc" gives "Bearer abc".
        val token = this.token
        if (token != null) {
            val tokenValue = String.format(tokenHeaderFormat, token)
            requestBuilder.addHeader(tokenHeaderField, tokenValue)
        }
        return chain.proceed(requestBuilder.build())

    }
}
