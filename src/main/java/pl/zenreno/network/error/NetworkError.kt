/*
 * Describes a failed request's IOException. At construction it works out whether the request
 * writes and why it failed, so handlers can branch on enums instead of exception types.
 */
package pl.zenreno.network.error

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.Request

/**
 * NetworkError occurs when network error happened (no connection, connection problems etc.)
 */
data class NetworkError(val request: Request, val throwable: IOException) {

    enum class RequestType {
        WRITE,
        READ
    }

    enum class Reason {
        NO_INTERNET,
        NO_CONNECTION,
        TIMEOUT,
        CANCELED,
        UNKNOWN
    }

    val requestType: RequestType

    val reason: Reason

    init {
        // Methods other than GET and HEAD count as WRITE, by the same rule HttpError uses.
        val writeRequest = request.method()
            .toLowerCase() !in listOf("get", "head")

        requestType = if (writeRequest) RequestType.WRITE else RequestType.READ

        // The first matching check wins: NoInternetException, then ConnectException, then a
        // timeout, then any message containing "canceled" in any case.
        reason = when {
            throwable is NoInternetException -> Reason.NO_INTERNET
            throwable is ConnectException -> Reason.NO_CONNECTION
            throwable is SocketTimeoutException -> Reason.TIMEOUT
            throwable.message?.contains("Canceled", ignoreCase = true) == true -> Reason.CANCELED
            else -> Reason.UNKNOWN
        }
    }
}
