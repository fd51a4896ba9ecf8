/*
 * Rewrites every outgoing OkHttp request to carry an Authorization header made from the
 * constructor's two strings joined by a space, plus OS and language headers. The OS and locale
 * values are read once, when the interceptor is built, so each request reuses them.
 */
package com.melrorel.shared.api

import android.content.res.Resources
import android.os.Build

import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor to add Authorization Header to all Api Requests.
 */
class BasicAuthInterceptor(user: String, password: String) : Interceptor
{
    private val user = user
    private val password = password

    //Extract the version information to add to the interceptors.
    private val release = Build.VERSION.RELEASE
    private val sdkVersion = Build.VERSION.SDK_INT
    // For example, SDK 33 with release "13" gives "33 (13)", which is sent as "Android 33 (13)".
    private val osVersion = "$sdkVersion ($release)"

    private val locales: LocaleListCompat = ConfigurationCompat.getLocales(Resources.getSystem().configuration)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response
    {
        var request = chain.request()
        request = request.newBuilder()
            .header("Authorization", "$user $password")
            .header("OsInfo", "Android $osVersion")
            .header("LanguageCode", locales[0].toString())
            .build()
        return chain.proceed(request)
    }
}
