package com.ralledor.core

import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.utils.PromiseInterface
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Calls the SDK's game API: the URL is baseUrl + version + path, the body is sent as JSON.
 */
open class BaseApiClient(private val httpEngine: RestfulHttpEngine) {
    fun request(
        path: String,
        method: HttpMethod = HttpMethod.GET,
        body: Map<String, String>? = null,
        baseUrl: String = GameContext.apiBaseUrl,
        version: String = "/api/v1.0",
        headers: Map<String, String> = emptyMap()
    ): PromiseInterface<JsonElement> {
        return httpEngine.request(method, baseUrl + version + path, body?.let { Json.encodeToString(it) }, headers)
    }
}
