/*
 * Adds an Authorization header to requests in HTTPS mode, using the token DeviceCache holds for
 * the device whose IP matches the request host.
 */
package com.zentalia.network.interceptor

import com.galsaza.service.MasterDeviceRegistry
import com.galsaza.utils.devicecache.DeviceCache
import config.AppConfig
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        if (AppConfig.useHttps) {
            var iotDevice = MasterDeviceRegistry.getInstance().getDeviceByIp(request.url.host)
            val ds = iotDevice?.devStatus
            // An unknown host or a missing status leaves the id empty. The request goes out
            // unchanged unless the token found is non-empty, and header() replaces any existing
            // Authorization value.
            val did = ds?.uuid ?: ""
            val tok = DeviceCache.getToken(did)
            if (tok.length > 0) {
                request = request.newBuilder()
                    .header("Authorization", tok)
                    .build()
            }
        }


        val response: Response = chain.proceed(request)
        return response
    }
}
