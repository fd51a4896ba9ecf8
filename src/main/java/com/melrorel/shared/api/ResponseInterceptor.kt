/*
 * Turns replies the app cannot use into synthetic errors. A body containing "<html" becomes an
 * empty 419 response. Any exception while proceeding or reading the body becomes an empty 420
 * response, so failures reach callers as status codes rather than thrown exceptions.
 */
package com.melrorel.shared.api

import java.nio.charset.Charset

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response

import timber.log.Timber

class ResponseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        Timber.tag("Interceptor")
        val request = chain.request()

        try {
            val response = chain.proceed(request)

            val responseBody = response.body()
            if (responseBody != null) {
                val source = responseBody.source()
                // Buffering the whole body lets a clone be read as text while the original buffer
                // stays unread for the converter downstream.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer()

                val contentType = responseBody.contentType()
                // A content type without a charset yields UTF-8; only a missing content type falls
                // back to the platform default.
                val charset: Charset =
                        contentType?.charset(Charset.forName("UTF-8")) ?: Charset.defaultCharset()
                val clone = buffer.clone()
                val bodyString: String = clone.readString(charset)
                // An HTML page instead of JSON means the endpoint is unknown
                if (bodyString.contains("<html", ignoreCase = true)) {
                    // Any occurrence counts, even one inside a JSON string value, and the whole
                    // real response is then replaced.
                    val newResponse = Response.Builder()
                        .code(419)
                        .protocol(Protocol.HTTP_2)
                        .message("Unknown API endpoint")
                        .body(okhttp3.ResponseBody.create(MediaType.get("text/html; charset=utf-8"),""))
                        .request(chain.request())
                        .build()

                    return newResponse
                }
            }
            return response
        } catch (e: Throwable) {
            Timber.e("Connection Intercepter: " + e.message)
            val newResponse = Response.Builder()
                .code(420)
                .protocol(Protocol.HTTP_2)
                .message("Something went in ResponseInterceptor")
                .body(okhttp3.ResponseBody.create(MediaType.get("text/html; charset=utf-8"),""))
                .request(chain.request())
                .build()

            return newResponse
        }



    }

}
