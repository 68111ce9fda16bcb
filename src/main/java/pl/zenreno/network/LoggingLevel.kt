/*
 * Wraps the four OkHttp HttpLoggingInterceptor levels one-to-one, each constant carrying the level
 * of the same name.
 */
package pl.zenreno.network

import okhttp3.logging.HttpLoggingInterceptor

enum class LoggingLevel(val httpLoggingLevel: HttpLoggingInterceptor.Level) {
    NONE(HttpLoggingInterceptor.Level.NONE),
    BASIC(HttpLoggingInterceptor.Level.BASIC),
    HEADERS(HttpLoggingInterceptor.Level.HEADERS),
    BODY(HttpLoggingInterceptor.Level.BODY)
}
