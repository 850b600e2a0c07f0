package com.ralledor.core.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The game's remote configuration, read from the configurations response. A missing flag is
 * false and a missing text is empty.
 */
class RemoteGameConfig(json: JsonElement) {
    private val fields = json.jsonObject

    private fun flag(name: String) = fields[name]?.jsonPrimitive?.booleanOrNull ?: false

    private fun text(name: String) = fields[name]?.jsonPrimitive?.contentOrNull ?: ""

    val country3 = text("country3")

    val emailAllowed = flag("emailAllowed")
    val googleAllowed = flag("googleAllowed")
    val facebookAllowed = flag("facebookAllowed")
    val vkAllowed = flag("vkAllowed")
    val lineAllowed = flag("lineAllowed")
    val kakaoAllowed = flag("kakaoAllowed")

    val isShareToFacebook = flag("isShareToFacebook")
    val shareUrlForFacebook = text("shareUrlForFacebook")
    val isShareToLine = flag("isShareToLine")
    val shareUrlForLine = text("shareUrlForLine")
    val isShareToVK = flag("isShareToVK")
    val shareUrlForVK = text("shareUrlForVK")
    val isShareToWhatsApp = flag("isShareToWhatsApp")
    val shareUrlForWhatsApp = text("shareUrlForWhatsApp")
    val isShareToKakao = flag("isShareToKakao")
    val shareUrlForKakao = text("shareUrlForKakao")
    val isShareToMessenger = flag("isShareToMessenger")
    val shareUrlForMessenger = text("shareUrlForMessenger")

    var dynamicTerms: DynamicTerms? = fields["dynamicTerms"]?.let { DynamicTerms(it) }
}

/**
 * Terms that the server may change at any time, as sent.
 */
class DynamicTerms(val terms: JsonElement)

/**
 * The common configs (social media) response, as sent.
 */
class SocialMedia(val json: JsonElement)
