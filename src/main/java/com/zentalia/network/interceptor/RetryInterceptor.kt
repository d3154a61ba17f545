package com.zentalia.network.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class RetryInterceptor(private var maxRetries: Int) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        var tryCount = 0
        // The loop retries up to maxRetries times after the first call, so maxRetries = 2 allows 3
        // attempts. Each failed body is closed first.
        while (!response.isSuccessful && tryCount < maxRetries) {
            response.close()
            tryCount++
            response = tryProceed(chain, request)!!
        }
        return response
    }

    /**
     * An I/O error is thrown on, as the first attempt's is; any other exception is turned into a
     * null result.
     */
    private fun tryProceed(chain: Interceptor.Chain, request: Request): Response? {
        var response: Response? = null
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            if (e is IOException) throw e
        }
        return response
    }
}
