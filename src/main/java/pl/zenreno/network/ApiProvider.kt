package pl.zenreno.network

import retrofit2.Retrofit

class ApiProvider(private val retrofit: Retrofit) {

    /**
     * Returns the implementation of the given Retrofit API interface.
     */
    fun <T> provide(apiClass: Class<T>): T = retrofit.create(apiClass)
}
