/*
 * Gson shapes for the chat call: a message goes out with earlier role and content turns, and a
 * success flag and reply text come back.
 */
package com.zenretor.app.data.model

data class AiHistoryMessage(
    val role: String,
    val content: String
)

data class AiChatRequest(
    val message: String,
    val history: List<AiHistoryMessage> = emptyList()
)

data class AiChatResponse(
    val success: Boolean,
    val reply: String
)
