package com.melrorel.shared.api

import retrofit2.Response

import timber.log.Timber

/**
 * Runs a Retrofit call and gives the body of a successful response; a failed response or an
 * exception is logged with errorMessage and gives null.
 */
class ApiResultHandler {

    suspend fun <T : Any> safeApiCall(call: suspend () -> Response<T>, errorMessage: String): T? {
        return try {
            val response = call()
            if (response.isSuccessful) response.body()
            else {
                Timber.e("$errorMessage: ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Timber.e(e, errorMessage)
            null
        }
    }
}
