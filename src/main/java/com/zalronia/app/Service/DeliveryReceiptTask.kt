/*
 * Sends one delivery receipt, a JSON body with the message id and status, as a POST to the
 * delivery path under the current base URL. Any failure is caught and dropped, so each run makes
 * at most one attempt and nothing retries it.
 */
package com.zalronia.app.Service

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import com.zalronia.app.core.config.LegacyDomainManager

// Posts a push message's delivery status (RECEIVED, OPENED) to the backend
class DeliveryReceiptTask(
    private val ctx: Context,
    private val status: String,
    private val messageId: String
) : Runnable {
    override fun run() {
        try {
            // A push message can start the service before MainActivity has run
            LegacyDomainManager.init(ctx)
            val body = JSONObject().put("delivery_message_id", messageId).put("status", status).toString()
            val conn = URL(LegacyDomainManager.baseUrl() + "api/mobile/exampleapp/delivery").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Reading the response code makes HttpURLConnection complete the request; the code
            // itself is not checked.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) {
            // offline/unreachable => ignore silently
        }
    }
}
