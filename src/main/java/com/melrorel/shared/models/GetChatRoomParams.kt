/*
 * A chat room request naming a session, which may be null.
 */
package com.melrorel.shared.models

data class GetChatRoomParams(
    val sessionId: String? = null
)
