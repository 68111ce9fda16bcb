package pl.zenreno.network

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Configured REST client created by RestBuilder.build().
 */
interface RestManager {

    val okHttpClient: OkHttpClient

    val apiProvider: ApiProvider

    val errorConverter: ErrorConverter

    /**
     * Sets the token sent with every later request; null stops sending it.
     */
    fun refreshToken(token: String?)

    fun newCall(request: Request): Call
}
