package com.ralledor.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

object JsonHelper {
    /**
     * The member [name] of a JSON object, JsonNull when it is absent.
     */
    fun field(json: JsonElement, name: String): JsonElement = json.jsonObject[name] ?: JsonNull
}
