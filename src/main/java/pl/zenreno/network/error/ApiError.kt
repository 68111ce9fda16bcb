/*
 * Holds an API error's status code, optional message and per-field validation messages.
 */
package pl.zenreno.network.error

class ApiError(
    val statusCode: Int,
    val message: String?,
    val validationErrors: Map<String, String>
)
