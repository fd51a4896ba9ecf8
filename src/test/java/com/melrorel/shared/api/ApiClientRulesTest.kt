/*
 * Each test instance captures melrorel.api and the client's token, points the property at a fresh
 * MockWebServer before the test, and restores both afterwards so that later tests see the client
 * as before. Reconfiguring the token is what rebuilds MelroRelApiService.melroRelApi against the
 * current property.
 */
package com.melrorel.shared.api

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The API client's own rules, against a plain MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientRulesTest {
    private val server = MockWebServer()
    private val api = System.getProperty("melrorel.api")
    private val token = MelroRelApiService.mobileAuthToken

    @Before
    fun pointTheClientAtTheServer() {
        server.start()
        System.setProperty("melrorel.api", server.url("/").toString())
    }

    @After
    fun restoreTheClient() {
        server.shutdown()
        if (api == null) System.clearProperty("melrorel.api") else System.setProperty("melrorel.api", api)
        // A null token is restored as the empty string, and the call also rebuilds the client.
        MelroRelApiService.configureMobileAuthToken(token ?: "")
    }

    @Test
    fun aNewTokenRebuildsTheClientAndSignsEachRequest() {
        val before = MelroRelApiService.melroRelApi
        MelroRelApiService.configureMobileAuthToken("token-42")
        assertNotSame(before, MelroRelApiService.melroRelApi)

        server.enqueue(MockResponse().setBody("[]"))
        runBlocking { MelroRelApiService.melroRelApi.getTipCategoriesAsync().await() }
        // The header is the fixed scheme 911Auth, a space and the token.
        assertEquals("911Auth token-42", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun anHtmlReplyBecomes419() {
        MelroRelApiService.configureMobileAuthToken("token-42")
        server.enqueue(MockResponse().setBody("<html><body>Not Found</body></html>"))

        val response = runBlocking { MelroRelApiService.melroRelApi.getTipCategoriesAsync().await() }
        // A successful reply whose body is HTML comes back as status 419.
        assertEquals(419, response.code())
    }

    @Test
    fun aFailedConnectionBecomes418() {
        val url = server.url("/Mobile/GetTipCategories")
        // The server is stopped before the call so that the connection fails;
        // ConnectionInterceptor turns that failure into a 418 response instead of an exception.
        server.shutdown()
        val client = OkHttpClient.Builder().addInterceptor(ConnectionInterceptor()).build()

        assertEquals(418, client.newCall(Request.Builder().url(url).build()).execute().code())
    }
}
