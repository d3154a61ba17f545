/*
 * In HTTPS mode, sends every request to the port held in the companion object, keeping its scheme,
 * host and path.
 */
package com.zentalia.network.interceptor

import config.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class PortRewriteInterceptor : Interceptor {
    companion object {
        private var port = 8443
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (AppConfig.useHttps) {
            var t = request.url
            // The URL and the request are rebuilt because OkHttp's HttpUrl and Request are
            // immutable.
            var u = t.newBuilder().port(port).build()
            var k = request.newBuilder().url(u).build()
            request = k
        }


        val response: Response = chain.proceed(request)
        return response
    }
}
