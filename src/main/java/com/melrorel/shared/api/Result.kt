package com.melrorel.shared.api

/**
 * A generic class that holds either a value or an exception.
 */
sealed class Result<out T : Any> {

    /**
     * T : Any keeps data non-null.
     */
    data class Success<out T : Any>(val data: T) : Result<T>()
    /**
     * Result<Nothing> lets one Error be used as any Result<T> through the out variance.
     */
    data class Error(val exception: Exception) : Result<Nothing>()
}
