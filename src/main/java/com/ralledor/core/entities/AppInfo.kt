/*
 * Plain value types for the running game, its locale, player and role, plus a holder for
 * third-party tokens parsed from a JSON object.
 */
package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The running game and device.
 */
data class AppInfo(
    val gameCode: String = "",
    val os: String = "android",
    val deviceId: String = "",
    val packageName: String = "",
    val sdkVersion: String = "",
    val sCode: String = "",
    val regionCode: String = "",
    val deviceBrand: String = "",
    val clientBuildVersion: String = "",
    val gameLanguage: String = "",
    val debug: Boolean = false
)

data class GameLocale(val lang: String)

data class Player(val playerId: String, val playerToken: String)

data class GameRole(val roleId: String, val roleName: String, val level: Int, val serverId: String)

/**
 * The third-party tokens from the game API, by name.
 */
class ThirdPartyTokens {
    @Volatile
    private var tokens: Map<String, String> = emptyMap()

    fun reload(json: JsonElement) {
        // String values are stored without quotes, and other values keep their JSON text; the map
        // is swapped whole, so readers see the old map or the new one. Non-object JSON throws and
        // keeps the old map.
        tokens = json.jsonObject.mapValues { (_, value) -> (value as? JsonPrimitive)?.content ?: value.toString() }
    }

    operator fun get(name: String): String = tokens[name] ?: ""
}
