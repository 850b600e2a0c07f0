/*
 * Wraps four game-scoped endpoints of the base API client. Each one builds its path from the
 * current game code and chains a parser onto the returned promise. The parsers in the companion
 * object turn the JSON response into domain objects. For configurations, third-party tokens and
 * common configs, they also store the raw JSON string in GameContext.settings under a fixed key.
 * The common-configs parser also patches dynamic terms into the object returned by
 * GameContext.remoteGameConfig(), so that step only has an effect once a remote config is
 * available there.
 */
package com.ralledor.core

import com.ralledor.core.entities.DynamicTerms
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.SocialMedia
import com.ralledor.core.network.HttpMethod
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.Rejectable
import kotlin.reflect.KClass
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class GameConfigApi(httpEngine: RestfulHttpEngine): BaseApiClient(httpEngine) {
    fun getCommonConfigs(): PromiseInterface<SocialMedia>
    {
        // The path carries both the game code and the locale language and targets version
        // "/api/v2.0". The parsed result is a SocialMedia built from the whole response.
        return request("/game/" + GameContext.current().gameCode + "/" + GameContext.locale.lang + "/common-configs", method = HttpMethod.GET, version = "/api/v2.0").then(::parseSocialMedia)
    }

    fun getConfigurations(): PromiseInterface<RemoteGameConfig> {
        return request("/game/" + GameContext.current().gameCode + "/configurations", method = HttpMethod.GET, version = "/api/v2.0").then(::parseRemoteGameConfig)
    }

    fun getThirdPartyTokens(): PromiseInterface<Unit> {
        // Uses the client's default API version, unlike the two calls above. It resolves with Unit
        // once the tokens have been stored and reloaded.
        return request("/game/" + GameContext.current().gameCode + "/third-party-tokens", method = HttpMethod.GET).then(::handleThirdPartyTokens)
    }

    fun verifyIntegrity(token: String): PromiseInterface<PlayIntegrityStatus> {
        // Sends the token in a POST body under "integrityToken". The numeric status in the reply
        // is mapped to an enum by parseIntegrityStatus.
        return request("/game/" + GameContext.current().gameCode + "/verifyIntegrity", body = mapOf("integrityToken" to token), method = HttpMethod.POST).then(::parseIntegrityStatus);
    }

    companion object {
        private fun parseIntegrityStatus(rejectable: Rejectable, response: JsonElement): PlayIntegrityStatus
        {
            var statusStr: String? = null
            if (response.jsonObject.containsKey("status")) {
                val element: JsonElement = JsonHelper.field(response, "status")
                // Read the primitive as the expected type
                val type: KClass<*> = String::class
                // With type fixed to String, the else branch is taken and the raw primitive
                // content is read, so a JSON number 1 and a string "1" both give "1".
                val value: Any? = when (type) {
                    Boolean::class -> element.jsonPrimitive.booleanOrNull
                    Int::class -> element.jsonPrimitive.intOrNull
                    Long::class -> element.jsonPrimitive.longOrNull
                    Double::class -> element.jsonPrimitive.doubleOrNull
                    Float::class -> element.jsonPrimitive.floatOrNull
                    else -> element.jsonPrimitive.content
                }
                statusStr = value as? String
            }
            // A missing status falls back to "0", which maps to UNKNOWN_ERROR, as does any code
            // not listed. For example, "-102" gives UNEVALUATED and "1" gives NORMAL.
            return when ((statusStr ?: "0").toInt()) {
                1 -> PlayIntegrityStatus.NORMAL
                -101 -> PlayIntegrityStatus.UNRECOGNIZED_VERSION
                -102 -> PlayIntegrityStatus.UNEVALUATED
                -501 -> PlayIntegrityStatus.SDK_SERVER_ERROR
                -1 -> PlayIntegrityStatus.GOOGLE_API_EXCEPTION
                else -> PlayIntegrityStatus.UNKNOWN_ERROR
            };
        }

        private fun parseRemoteGameConfig(rejectable: Rejectable, response: JsonElement): RemoteGameConfig {
            // The raw JSON is saved under "remoteGameConfig" before the object is built from the
            // same response.
            GameContext.settings.put("remoteGameConfig", Json.encodeToString(response))
            return RemoteGameConfig(response)
        }

        private fun handleThirdPartyTokens(rejectable: Rejectable, response: JsonElement) {
            GameContext.settings.put("third-party-tokens", Json.encodeToString(response))
            // The settings copy is written first, then the live token store is reloaded from the
            // same response.
            GameContext.thirdPartyTokens.reload(response)
        }

        private fun parseSocialMedia(rejectable: Rejectable, response: JsonElement): SocialMedia
        {
            // Update the dynamic terms of the cached remote config
            val remoteGameConfig = GameContext.remoteGameConfig()
            // When no remote config is cached, any dynamicTerms in the response are ignored, but
            // the response is still saved and returned.
            if (remoteGameConfig != null)
            {
                if (response.jsonObject.containsKey("dynamicTerms")) {
                    remoteGameConfig.dynamicTerms = DynamicTerms(
                        JsonHelper.field(
                            response,
                            "dynamicTerms"
                        )
                    );
                }
            }
            GameContext.settings.put("socialMediaConfig", Json.encodeToString(response))
            return SocialMedia(response)
        }
    }
}
