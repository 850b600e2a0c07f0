package com.ralledor.core.entities

/**
 * Account platforms a player can log in with or connect.
 */
enum class Platform { APPLE, FACEBOOK, GOOGLE, VK, LINE, KAKAO, DEVICE, EMAIL }

/**
 * Account platforms as shown to the player.
 */
enum class RevealedPlatform { APPLE, FACEBOOK, GOOGLE, VK, LINE, KAKAO, DEVICE, EMAIL }

/**
 * A platform the current player is connected to.
 */
data class PlatformConnection(val platform: Platform)

enum class SocialPlatform {
    FACEBOOK,
    LINE,
    VK,
    WHATSAPP,
    KAKAO,
    MESSENGER
}

data class ShareElement(val platform: SocialPlatform, val url: String)
