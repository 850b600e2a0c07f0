/*
 * Checks through a partner profile endpoint whether a player has completed their real-name
 * details, authenticating with a bearer token read from systemPropertyStore. It returns its own
 * Promise, which resolves only when data.is_complete reads as a nonzero integer; in that case it
 * also records "1" in GameContext.settings under the player id. Every other outcome, including a
 * failed request, rejects with an HHGamesUnRealNameReason.
 */
package com.ralledor.core

import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.HHGamesUnRealNameReason
import com.ralledor.core.utils.Promise
import kotlin.reflect.KClass
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class RealNameApi (httpEngine: RestfulHttpEngine): BaseApiClient(httpEngine) {
    /**
     * Evaluated once at construction. It falls back to a fixed partner host when
     * GameContext.partnerBaseUrl is null.
     */
    val baseUrl = GameContext.partnerBaseUrl ?: "https://cp.partner.example";

    fun checkRealName(playerId: String): Promise<Unit> {
        val token: String = GameContext.systemPropertyStore.get("hhGameToken")
        // With an empty token, no request is sent and the caller gets an already rejected promise.
        if (token.isEmpty())
        {
            return Promise.rejectedPromise(Throwable("Token is empty"))
        }
        val promise = Promise<Unit>();
        // Passes the partner base URL and an empty version instead of the client defaults, plus
        // JSON Accept and bearer Authorization headers.
        request("/api/v1/user/profile/$playerId/check", method = HttpMethod.GET, baseUrl = baseUrl, version = "", headers = mapOf("Accept" to "application/json", "Authorization" to "Bearer $token")).then { _, response ->
            if (!response.jsonObject.containsKey("data")) {
                promise.reject(HHGamesUnRealNameReason("The 'data' node is missing."))
                return@then;
            }

            val data = response.jsonObject["data"] ?: return@then promise.reject(HHGamesUnRealNameReason("The 'data' node has no value."))
            var isComplete: Int? = null
            if (data.jsonObject.containsKey("is_complete")) {
                val element: JsonElement = JsonHelper.field(data, "is_complete")
                // Read the primitive as the expected type
                val type: KClass<*> = Int::class
                val value: Any? = when (type) {
                    Boolean::class -> element.jsonPrimitive.booleanOrNull
                    // intOrNull turns 1 or "1" into 1, but a boolean true or non-numeric text
                    // gives null, which leads to rejection below.
                    Int::class -> element.jsonPrimitive.intOrNull
                    Long::class -> element.jsonPrimitive.longOrNull
                    Double::class -> element.jsonPrimitive.doubleOrNull
                    Float::class -> element.jsonPrimitive.floatOrNull
                    else -> element.jsonPrimitive.content
                }
                isComplete = value as? Int
            }
            // For example, is_complete 2 resolves; a value of 0, a missing field, or a non-integer
            // value rejects with "User info is not complete".
            if (isComplete != null && isComplete != 0) {
                GameContext.settings.put(playerId, "1")
                promise.resolve(Unit)
            }
            else {
                promise.reject(HHGamesUnRealNameReason("User info is not complete"))
            }
        }.otherwise { _, error ->
            promise.reject(HHGamesUnRealNameReason(error.message ?: "Unknow"))
        };
        return promise
    }
}
