package com.ralledor.core.utils

import com.ralledor.core.AppleOsVersion
import com.ralledor.core.GameContext
import com.ralledor.core.PlatformRegistry
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.RevealedPlatform

/**
 * Platform utility class, provides platform support, connection, and login status queries
 */
object PlatformUtil {

    /**
     * Check if Apple login is supported.
     * Reads the OS version, but currently always reports Apple login as unavailable.
     */
    private fun appleCanAuth(): Boolean {
        val version = GameContext.systemProperties.value.get("osVersion").split(".")
        val versions = AppleOsVersion.values()
        return false
    }

    /**
     * Check if a platform is supported for connection and not connected yet
     */
    fun supportConnect(platform: Platform): Boolean {
        // True only when the platform is enabled, is not DEVICE, and has no existing connection.
        val connectPlatforms = getConnectPlatforms()

        for (supported in connectPlatforms) {
            // Platform and RevealedPlatform are different types, so entries are matched by enum
            // name.
            if (supported.name == platform.name) {
                // With no connection list, connecting is reported as unsupported rather than
                // allowed.
                val connections = PlatformRegistry.connections ?: return false
                for (connection in connections) {
                    if (connection.platform.name == platform.name) {
                        return false
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Get list of platforms available for connection (excluding DEVICE)
     */
    private fun getConnectPlatforms(): Array<RevealedPlatform> {
        val supportedPlatforms = getSupportRevealedPlatforms()
        return supportedPlatforms
            .filter { it != RevealedPlatform.DEVICE }
            .toTypedArray()
    }

    /**
     * Get the platforms from the fixed candidate list that are currently supported.
     */
    private fun getSupportRevealedPlatforms(): Array<RevealedPlatform> {
        // This order fixes the order of every array derived from it.
        val allPlatforms = listOf(
            RevealedPlatform.APPLE,
            RevealedPlatform.FACEBOOK,
            RevealedPlatform.GOOGLE,
            RevealedPlatform.VK,
            RevealedPlatform.LINE,
            RevealedPlatform.KAKAO,
            RevealedPlatform.DEVICE,
            RevealedPlatform.EMAIL
        )
        // Support is evaluated against the remote config on each call. Nothing is cached.
        return allPlatforms.filter { support(it) }.toTypedArray()
    }

    /**
     * Get third party platforms
     */
    private fun getThirdPartyPlatforms(): Array<RevealedPlatform> {
        val revealedPlatforms = getSupportRevealedPlatforms()
        return revealedPlatforms
            .filter { it != RevealedPlatform.DEVICE }
            .toTypedArray()
    }

    /**
     * Check if a platform is supported
     */
    private fun support(platform: RevealedPlatform): Boolean {
        // DEVICE is always supported. Each remote-config-backed platform is off when no remote
        // config is loaded.
        return when (platform) {
            RevealedPlatform.DEVICE -> true
            RevealedPlatform.EMAIL -> GameContext.getRemoteConfig()?.emailAllowed ?: false
            // appleCanAuth always returns false, so APPLE never appears in any list here.
            RevealedPlatform.APPLE -> appleCanAuth()
            RevealedPlatform.GOOGLE -> GameContext.getRemoteConfig()?.googleAllowed ?: false
            RevealedPlatform.FACEBOOK -> GameContext.getRemoteConfig()?.facebookAllowed ?: false
            RevealedPlatform.VK -> GameContext.getRemoteConfig()?.vkAllowed ?: false
            RevealedPlatform.LINE -> GameContext.getRemoteConfig()?.lineAllowed ?: false
            RevealedPlatform.KAKAO -> GameContext.getRemoteConfig()?.kakaoAllowed ?: false
            else -> false
        }
    }

    /**
     * Get all platforms
     */
    fun getAllPlatforms(): Array<RevealedPlatform> {
        return getSupportRevealedPlatforms()
    }

    /**
     * Get login platforms (excluding DEVICE)
     */
    fun getLoginPlatforms(): Array<RevealedPlatform> {
        // DEVICE is excluded, so supportLogin(DEVICE) is always false. getAllPlatforms is the only
        // public list that can contain DEVICE.
        val loginPlatforms = getSupportRevealedPlatforms()
        return loginPlatforms
            .filter { it != RevealedPlatform.DEVICE }
            .toTypedArray()
    }

    /**
     * Check if a platform supports login
     */
    fun supportLogin(platform: Platform): Boolean {
        val loginPlatforms = getLoginPlatforms()
        for (supported in loginPlatforms) {
            if (supported.name == platform.name) {
                return true
            }
        }
        return false
    }
}
