package pl.zenreno.network

import pl.zenreno.network.error.ApiError
import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Converts the error of a failed Retrofit call into ApiError, reading the error body with the
 * Retrofit's own converter.
 */
class ErrorConverter(private val retrofit: Retrofit) {

    /**
     * Returns null when the throwable is not an HTTP error.
     */
    fun convert(throwable: Throwable): ApiError? {
        val response = (throwable as? HttpException)?.response() ?: return null
        val errorBody = response.errorBody()
        val body = if (errorBody == null || errorBody.source().exhausted()) {
            null
        } else {
            retrofit.responseBodyConverter<ErrorBody>(ErrorBody::class.java, arrayOf())
                .convert(errorBody)
        }
        return ApiError(response.code(), body?.message, body?.validationErrors ?: emptyMap())
    }

    private class ErrorBody(val message: String?, val validationErrors: Map<String, String>?)
}
