/*
 * Wraps a non-2xx OkHttp response, copying its code, message, body and request. At construction it
 * classifies the response by status code and by whether the request method writes. The Retrofit
 * constructor passes the raw response through the same checks.
 */
package pl.zenreno.network.error

import java.net.HttpURLConnection
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

data class HttpError(val response: Response) {

    val code: Int = response.code()

    val message: String? = response.message()

    val body: ResponseBody? = response.body()

    val request: Request = response.request()

    val type: Type

    val requestType: RequestType

    init {
        // Building this from a 2xx response throws IllegalStateException, so callers must check
        // for success first.
        if (code in 200..299) {
            throw IllegalStateException("Http error cannot be created from successful response")
        }

        // Exact codes are matched before ranges, so 402 is GENERAL, 404 is NOT_FOUND, 503 is
        // SERVER, and a 1xx code falls through to UNKNOWN.
        type = when (code) {
            HttpURLConnection.HTTP_BAD_REQUEST -> Type.VALIDATION
            HttpURLConnection.HTTP_UNAUTHORIZED -> Type.AUTHORIZATION
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> Type.GENERAL
            HttpURLConnection.HTTP_FORBIDDEN -> Type.FORBIDDEN
            HttpURLConnection.HTTP_NOT_FOUND -> Type.NOT_FOUND
            in 405..499 -> Type.GENERAL
            in 500..599 -> Type.SERVER
            in 300..399 -> Type.REDIRECT
            else -> Type.UNKNOWN
        }
        // Any method other than GET or HEAD counts as WRITE, so POST or DELETE gives WRITE.
        val writeRequest = request.method()
            .toLowerCase() !in listOf("get", "head")

        requestType = if (writeRequest) RequestType.WRITE else RequestType.READ
    }

    constructor(retrofitResponse: retrofit2.Response<*>) : this(retrofitResponse.raw())

    enum class Type {
        REDIRECT,
        VALIDATION,
        AUTHORIZATION,
        FORBIDDEN,
        NOT_FOUND,
        GENERAL,
        SERVER,
        UNKNOWN
    }

    enum class RequestType {
        WRITE,
        READ
    }
}
