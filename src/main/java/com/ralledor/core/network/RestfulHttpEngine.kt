/*
 * JSON client over HttpURLConnection. Each request gets its own daemon thread, which opens the
 * connection, writes the optional body, reads the reply, and settles the returned promise. Because
 * the thread settles the promise, promise callbacks run off the caller's thread.
 */
package com.ralledor.core.network

import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Sends JSON requests over HTTP on a worker thread and resolves with the parsed JSON reply. A
 * status outside 2xx rejects with the status and the reply text.
 */
class RestfulHttpEngine {
    fun request(method: HttpMethod, url: String, body: String?, headers: Map<String, String>): PromiseInterface<JsonElement> {
        val promise = Promise<JsonElement>()
        thread(isDaemon = true) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method.name
                    // This is set before the caller's headers, so a Content-Type in headers
                    // replaces it.
                    connection.setRequestProperty("Content-Type", "application/json")
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    if (body != null) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    val status = connection.responseCode
                    // Error statuses read errorStream, which may be null; the text is then empty,
                    // so a bare 500 rejects with "HTTP 500".
                    val stream = if (status < 400) connection.inputStream else connection.errorStream
                    val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                    // A 3xx reply that was not followed rejects here as well.
                    if (status !in 200..299) throw IOException("HTTP $status $text".trim())
                    promise.resolve(Json.parseToJsonElement(text))
                } finally {
                    connection.disconnect()
                }
            } catch (e: Throwable) {
                // Connection, I/O and JSON parse failures all reach the caller as the rejection
                // reason.
                promise.reject(e)
            }
        }
        return promise
    }
}
