/*
 * Turns any failure thrown further down the OkHttp chain into a synthetic 418 response rather than
 * an exception. Callers then see a failed HTTP reply with an empty HTML body.
 */
package com.melrorel.shared.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class ConnectionInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Catching Throwable also turns errors and runtime exceptions into the 418 reply, not only
        // IOExceptions.
        return try {
            //If network connection established and received request response
            chain.proceed(request)
        } catch (e: Throwable) {
            //If not received response
            Response.Builder()
                .code(418) //HTTP_IM_A_TEAPOT
                .protocol(Protocol.HTTP_2)
                .message("Network Connection Error")
                .body(ResponseBody.create(MediaType.get("text/html; charset=utf-8"), ""))
                .request(chain.request())
                .build()
        }
    }
}
