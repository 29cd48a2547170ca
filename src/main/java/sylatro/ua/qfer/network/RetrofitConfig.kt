/*
 * Builds the Retrofit ApiService for server calls, with Gson for JSON, RxJava call adapters and
 * two OkHttp interceptors. The adapter getter makes a new OkHttpClient and Retrofit on every read,
 * so keep the returned service to reuse one client. AuthInterceptor reads the token from
 * TempDataStorage as each request is sent, so a token stored after the service was built still
 * applies.
 */
package sylatro.ua.qfer.network

import android.content.Context
import android.text.TextUtils
import io.fabric.sdk.android.services.network.HttpRequest
import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class RetrofitConfig(val context: Context?) {

    // OkHttpInterceptors for interact with logs and headers environment
    val adapter: ApiService
        get() {
            // BODY level logs request and response lines, headers and bodies.
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.BODY
            // Interceptors run in the order added, so the logger sees each request before
            // AuthInterceptor adds its headers.
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logger)
                    .addInterceptor(AuthInterceptor())
            val client = httpClient.build()
            val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
            return retrofit.create(ApiService::class.java)
        }

    // Interceptor class for setting of the headers for every request
    private class AuthInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = TempDataStorage.token?.token
            val original = chain.request()

            var request: Request
            if (!TextUtils.isEmpty(token)) {
                request = original
                        .newBuilder()
                        .header("Language", Util.loadLanguage(QferApplication.getInstance()))
                        .header("Authorization", "Basic " + HttpRequest.Base64.encode(token + ":"))
                        .method(original.method(), original.body())
                        .build()
            } else {
                request = original
            }

            return chain.proceed(request)
        }
    }

    /**
     * The property is read on every access, so set it before the adapter is built.
     */
    companion object {
        /**
         * Retrofit requires this trailing slash; endpoint paths resolve under api/v5/. The system
         * property qfer.base.url points the app at another server.
         */
        val BASE_URL: String get() = System.getProperty("qfer.base.url") ?: "https://phone.service.example/api/v5/"
    }

}
