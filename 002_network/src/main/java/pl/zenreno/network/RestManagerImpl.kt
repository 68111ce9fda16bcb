/*
 * Builds one configured OkHttp client and a Retrofit instance on top of it from the settings in a
 * RestBuilder, then exposes an ApiProvider and an ErrorConverter that share that Retrofit. The
 * init block fixes the order: the interceptor fields exist first, then the client, then Retrofit,
 * and that Retrofit is handed back to the error interceptor. A token stored through refreshToken
 * is read by the token interceptor on later requests, and newCall sends raw requests through the
 * same client.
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
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import pl.zenreno.network.interceptor.AddHeadersInterceptor
import pl.zenreno.network.interceptor.ErrorHandlerInterceptor
import pl.zenreno.network.interceptor.TokenInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The interceptor fields are declared before the init block, so Kotlin creates them before
 * configureOkHttp adds them to the client.
 */
class RestManagerImpl(private val builder: RestBuilder) : RestManager {

    private val tokenInterceptor: TokenInterceptor =
            TokenInterceptor(builder.tokenHeaderField, builder.tokenHeaderFormat)
    private val headersInterceptor: AddHeadersInterceptor = AddHeadersInterceptor(builder.headers)
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
            .apply { level = builder.loggingLevel.httpLoggingLevel }
    private val errorHandlerInterceptor: ErrorHandlerInterceptor =
            ErrorHandlerInterceptor(builder.httpErrorHandler, builder.networkErrorHandler)
    private val okHttpClient: OkHttpClient
    internal val retrofit: Retrofit

    override val apiProvider: ApiProvider
    override val errorConverter: ErrorConverter

    init {
        okHttpClient = configureOkHttp()
        // Retrofit must come after okHttpClient because configureRetrofit passes the client in;
        // swapping these two lines would use an uninitialized field.
        retrofit = configureRetrofit()
        // The error handler needs Retrofit to convert error bodies
        errorHandlerInterceptor.retrofit = retrofit
        apiProvider = ApiProvider(retrofit)
        errorConverter = ErrorConverter(retrofit)
    }

    override fun refreshToken(token: String?) {
        // The new token applies only to requests that reach the token interceptor after this call;
        // null is passed through unchanged.
        tokenInterceptor.token = token
    }

    /**
     * Raw calls bypass Retrofit but still run every interceptor and use the TLS setup of the
     * shared client.
     */
    override fun newCall(request: Request): Call = okHttpClient.newCall(request)

    private fun configureRetrofit(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(builder.baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(builder.gson ?: createGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory
                        .createWithScheduler(builder.subscribeScheduler ?: Schedulers.io()))
                .build()
    }

    private fun configureOkHttp(): OkHttpClient {
        // OkHttp runs application interceptors in the order they are added, so logging sees the
        // headers and token set just before it, and the builder's own interceptors come last.
        val clientBuilder = OkHttpClient.Builder()
                .readTimeout(builder.readTimeout, builder.timeoutTimeUnit)
                .writeTimeout(builder.writeTimeout, builder.timeoutTimeUnit)
                .addInterceptor(headersInterceptor)
                .addInterceptor(tokenInterceptor)
                .addInterceptor(loggingInterceptor)
                .addInterceptor(errorHandlerInterceptor)

        builder.applicationInterceptors.forEach { clientBuilder.addInterceptor(it) }
        builder.networkInterceptors.forEach { clientBuilder.addNetworkInterceptor(it) }

        when {
            // The first matching branch wins, so trusting all certificates takes precedence over a
            // pinned certificate; with neither set, the platform's default trust is kept.
            builder.isTrustingAllCertificates -> {
                val trustManager = createTrustManagerForAllCerts()
                clientBuilder.sslSocketFactory(createSSLSocketFactory(trustManager), trustManager)
                // Every host name is accepted here.
                clientBuilder.hostnameVerifier { _, _ -> true }
            }
            builder.certificate != null -> {
                val certificate = builder.certificate!!
                val trustManager = createTrustManagerForCertificate(certificate)
                clientBuilder.sslSocketFactory(createSSLSocketFactory(trustManager), trustManager)
            }
        }

        return clientBuilder.build()
    }

    private fun createTrustManagerForAllCerts(): X509TrustManager {
        return object : X509TrustManager {

            /**
             * No issuers are advertised, and both check methods return without throwing, so any
             * chain is accepted.
             */
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
            }

            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            }
        }
    }

    private fun createTrustManagerForCertificate(certificate: Certificate): X509TrustManager {
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)
        // Loading with null input and null password creates an empty key store that holds only the
        // one certificate added next.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("certificate", certificate)
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManagers = trustManagerFactory.trustManagers
        // The result is used only when the factory returns exactly one manager and it is an
        // X509TrustManager; any other result throws.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        return trustManagers[0] as X509TrustManager
    }

    private fun createSSLSocketFactory(trustManager: X509TrustManager): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is presented, and a null SecureRandom
        // leaves the default source in place.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        return sslContext.socketFactory
    }

    private fun createGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Each registered adapter applies to its declared type; this Gson is built only when the
        // builder gives none.
        builder.gsonTypeAdapters.forEach { gsonBuilder.registerTypeAdapter(it.type, it.adapter) }
        return gsonBuilder.create()
    }
}
