/*
 * Builds one configured OkHttp client and a Retrofit instance on top of it from the settings held
 * in a RestBuilder, then exposes them through ApiProvider, ErrorConverter and raw calls. Property
 * initializers run top to bottom, so the interceptors must exist before configureOkHttp reads
 * them, and the client must exist before configureRetrofit uses it. The error-handler interceptor
 * needs the Retrofit that wraps it, so it receives it afterwards in init. The token interceptor is
 * shared state that refreshToken mutates for all later requests.
 */
package pl.zenreno.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.schedulers.Schedulers
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import pl.zenreno.network.interceptor.AddHeadersInterceptor
import pl.zenreno.network.interceptor.CheckInternetInterceptor
import pl.zenreno.network.interceptor.ErrorHandlerInterceptor
import pl.zenreno.network.interceptor.TokenInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class RestManagerImpl(private val builder: RestBuilder): RestManager {

    private val checkInternetInterceptor =
      CheckInternetInterceptor(builder.context)
    private val tokenInterceptor =
            TokenInterceptor(builder.tokenHeaderField, builder.tokenHeaderFormat)
    private val headersInterceptor =
            AddHeadersInterceptor(builder.headers)
    private val loggingInterceptor: HttpLoggingInterceptor =
            HttpLoggingInterceptor().apply {
                level = builder.loggingLevel.httpLoggingLevel
            }
    private val errorHandlerInterceptor: ErrorHandlerInterceptor =
            ErrorHandlerInterceptor(builder.httpErrorHandler, builder.networkErrorHandler)
    /**
     * Must stay below the interceptor fields, or configureOkHttp would read them while they are
     * still null.
     */
    override val okHttpClient = configureOkHttp()
    internal val retrofit = configureRetrofit()

    init {
        // The interceptor is inside the client that Retrofit is built from, so it cannot receive
        // Retrofit in its constructor; this assignment closes that cycle.
        errorHandlerInterceptor.retrofit = retrofit
    }

    override val apiProvider: ApiProvider =
            ApiProvider(retrofit)
    override val errorConverter: ErrorConverter = ErrorConverter(retrofit)

    override fun refreshToken(token: String?) {
        // No client rebuild is needed, because every request made after this reads the token from
        // the same interceptor instance.
        tokenInterceptor.token = token
    }

    override fun newCall(request: Request): Call {
        // Raw requests pass through the same interceptors and TLS settings as Retrofit calls.
        return okHttpClient.newCall(request)
    }

    private fun configureRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(builder.baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(builder.gson ?: createGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(builder.subscribeScheduler ?: Schedulers.io()))
                .build()
    }

    private fun configureOkHttp(): OkHttpClient {
            // OkHttp runs application interceptors in the order they are added, so logging sees
            // the headers and token already added, and the builder's own interceptors run after
            // the built-in ones.
            val clientBuilder = OkHttpClient.Builder()
                    .readTimeout(builder.readTimeout, builder.timeoutTimeUnit)
                    .writeTimeout(builder.writeTimeout, builder.timeoutTimeUnit)
                    .addInterceptor(headersInterceptor)
                    .addInterceptor(tokenInterceptor)
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(errorHandlerInterceptor)
                    .addInterceptor(checkInternetInterceptor)

            builder.applicationInterceptors.forEach { clientBuilder.addInterceptor(it) }
            builder.networkInterceptors.forEach { clientBuilder.addNetworkInterceptor(it) }

            if (builder.trustingAllCertificates) {

                val trustManager = createTrustManagerForAllCerts()
                clientBuilder.sslSocketFactory(createSSLSocketFactory(trustManager), trustManager)
                        .hostnameVerifier { _, _ -> true }
            } else if (builder.certificate != null) {
                // The null check above does not smart-cast a property read through builder, so !!
                // is needed here.
                val trustManager = createTrustManagerForCertificate(builder.certificate!!)
                clientBuilder.sslSocketFactory(createSSLSocketFactory(trustManager), trustManager)
            }
            return clientBuilder.build()
    }

    // Accepts every certificate chain without validation.
    private fun createTrustManagerForAllCerts(): X509TrustManager {
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
    }

    /**
     * Produces a trust manager whose only trust anchor is the given certificate.
     */
    private fun createTrustManagerForCertificate(certificate: Certificate): X509TrustManager {
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType).apply {
            // A key store must be loaded before entries can be added; null arguments create an
            // empty in-memory store.
            load(null, null)
            setCertificateEntry("certificate", certificate)
        }

        val trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                    init(keyStore)
                }

        val trustManagers = trustManagerFactory.trustManagers

        // The default algorithm is expected to yield exactly one X509TrustManager, which
        // sslSocketFactory needs.
        if ((trustManagers.size != 1) || (trustManagers[0] !is X509TrustManager)) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        return trustManagers[0] as X509TrustManager
    }

    private fun createSSLSocketFactory(trustManager: X509TrustManager): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean that no client certificate is presented, and a null random source
        // selects the default one.
        sslContext.init(null, arrayOf(trustManager), null)
        return sslContext.socketFactory
    }

    private fun createGson(): Gson {
        val gsonBuilder = GsonBuilder()
        builder.gsonTypeAdapters.forEach { item -> gsonBuilder.registerTypeAdapter(item.type, item.adapter) }
        return gsonBuilder.create()
    }

}
