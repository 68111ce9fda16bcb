package pl.zenreno.network.error

/**
 * Error handler for http error responses (error responses with status codes other than 2xx).
 */
interface HttpErrorHandler {

    /**
     * ErrorHandlerInterceptor calls this on the main thread for every non-2xx response.
     */
    fun handleError(httpError: HttpError)
}
