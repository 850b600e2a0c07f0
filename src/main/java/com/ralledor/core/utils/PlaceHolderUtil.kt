package com.ralledor.core.utils

import com.ralledor.core.ClockUtil
import com.ralledor.core.GameContext
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Placeholder Replacement Utility
 *
 * Supports dynamic replacement of placeholders in URLs, including game parameters, user info, device info, etc.
 */
object PlaceHolderUtil {

    /**
     * Matches word-character names in braces, e.g. "{roleId}". The match value keeps its braces,
     * so every map key must include them too.
     */
    private val PLACEHOLDER_REGEX = Regex("\\{(\\w+)\\}")

    // Build placeholder map from current context
    private fun createPlaceholderMap(extensionParam: String, productId: String, productType: String): Map<String, String> {
        val context = GameContext
        val player = context.player
        val gameRole = context.gameRole
        val appInfo = context.getAppInfo()
        val remoteConfig = context.getRemoteConfig()
        val adjustSettings = context.adjustSettings.value

        val playerToken = player?.playerToken ?: ""
        // The extension value may hold reserved URL characters, so it is encoded. URLEncoder uses
        // form encoding, so "a b&c" becomes "a+b%26c". Empty input skips encoding and yields "".
        val encodedExt = if (extensionParam.isNotEmpty()) {
            try {
                URLEncoder.encode(extensionParam, "UTF-8") ?: ""
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                ""
            }
        } else ""

        val roleName = gameRole?.roleName ?: ""
        // Role names are encoded the same way as {ext}. All other values are inserted raw.
        val encodedRoleName = if (roleName.isNotEmpty()) {
            try {
                URLEncoder.encode(roleName, "UTF-8") ?: ""
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                ""
            }
        } else ""

        val countryAlpha3 = remoteConfig?.country3 ?: ""

        // Built fresh on every call, so {timestamp} (epoch milliseconds) and the role and player
        // fields reflect the state at call time.
        return mapOf(
            // Game parameters
            "{gameCode}" to appInfo.gameCode,
            "{playerToken}" to playerToken,
            "{roleId}" to context.getRoleId(),
            "{serverId}" to context.getServerId(),
            "{timestamp}" to ClockUtil.currentTimeMillis().toString(),
            "{lang}" to context.locale.lang,
            "{ext}" to encodedExt,
            "{productId}" to productId,
            "{productType}" to productType,

            // Role Info
            "{roleName}" to encodedRoleName,
            "{roleLevel}" to (gameRole?.level?.toString() ?: "0"),

            // Device Info
            "{os}" to appInfo.os,
            "{deviceId}" to appInfo.deviceId,
            "{packageName}" to appInfo.packageName,
            "{sdkVersion}" to appInfo.sdkVersion,
            "{adid}" to adjustSettings.get("adjustAdid"),

            // Additional Info
            "{countryAlpha3}" to countryAlpha3
        )
    }

    /**
     * Replace placeholders in a URL string
     *
     * @param url The input string containing placeholders
     * @param extensionParam Value for the {ext} parameter
     * @param productId Value for the {productId} parameter
     * @param productType Value for the {productType} parameter
     * @param customPlaceholders Optional custom placeholder map
     * @return URL string with all placeholders replaced
     */
    fun replacePlaceholders(
        url: String,
        extensionParam: String = "",
        productId: String = "",
        productType: String = "",
        customPlaceholders: Map<String, String> = emptyMap()
    ): String {
        // Empty input returns early without reading GameContext.
        if (url.isEmpty()) return url

        try {
            // Create placeholder mapping
            val placeholders = createPlaceholderMap(extensionParam, productId, productType) + customPlaceholders

            // Regex replacement
            return PLACEHOLDER_REGEX.replace(url) { matchResult ->
                val placeholder = matchResult.value
                if (placeholder in placeholders) {
                    placeholders[placeholder]!!
                } else {
                    // An unknown name such as "{foo}" stays in the output verbatim.
                    placeholder // Keep unchanged if not in placeholder map
                }
            }
        } catch (e: Exception) {
            // Any failure while building the map or replacing returns the input with no
            // placeholders replaced.
            return url // Return original on exception
        }
    }
}
