/*
 * A chat message that ChatService serialises to JSON; only sessionId is mutable.
 */
package com.melrorel.shared.models

data class Chat(
    val message: String = "",
    val userType: String = "",
    val userId: Int = 0,
    val created: String? = null,
    var sessionId: String = "",
    val chatType: String? = null
)
