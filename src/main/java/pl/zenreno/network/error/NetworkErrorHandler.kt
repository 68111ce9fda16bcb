package pl.zenreno.network.error

/**
 * Error handler for network errors (no internet connection, timeout etc.)
 */
interface NetworkErrorHandler {

    /**
     * ErrorHandlerInterceptor calls this on the main thread, then rethrows the IOException.
     */
    fun handleError(error: NetworkError)
}
