/*
 * Turns the remote config's per-platform share flags into the enabled social platforms and their
 * share URLs, returned either as a map or as a list of ShareElement. Both functions read the
 * config from GameContext on every call and keep no state. They test the same six flags in the
 * same order, so their results name the same platforms.
 */
package com.ralledor.core.utils

import com.ralledor.core.GameContext
import com.ralledor.core.entities.ShareElement
import com.ralledor.core.entities.SocialPlatform

object SocialPlatformUtils {

    /**
     * Get available social platforms and their share URLs
     * @return Map<SocialPlatform, String> where String is the share URL
     */
    fun getAvailableSocialPlatform(): Map<SocialPlatform, String> {
        // With no remote config, no platform counts as enabled, so callers get an empty map rather
        // than null.
        val remoteConfig = GameContext.getRemoteConfig() ?: return emptyMap()

        // mutableMapOf keeps insertion order, so iterating the result follows the checks below;
        // for example, FACEBOOK comes before KAKAO when both are on.
        val result = mutableMapOf<SocialPlatform, String>()

        // A platform whose flag is off is left out entirely; it is not mapped to an empty URL.
        if (remoteConfig.isShareToFacebook) {
            result[SocialPlatform.FACEBOOK] = remoteConfig.shareUrlForFacebook
        }

        if (remoteConfig.isShareToLine) {
            result[SocialPlatform.LINE] = remoteConfig.shareUrlForLine
        }

        if (remoteConfig.isShareToVK) {
            result[SocialPlatform.VK] = remoteConfig.shareUrlForVK
        }

        if (remoteConfig.isShareToWhatsApp) {
            result[SocialPlatform.WHATSAPP] = remoteConfig.shareUrlForWhatsApp
        }

        if (remoteConfig.isShareToKakao) {
            result[SocialPlatform.KAKAO] = remoteConfig.shareUrlForKakao
        }

        if (remoteConfig.isShareToMessenger) {
            result[SocialPlatform.MESSENGER] = remoteConfig.shareUrlForMessenger
        }

        return result
    }

    /**
     * Get share elements (list of ShareElement)
     * @return List<ShareElement>
     */
    fun shareElements(): List<ShareElement> {
        // Mirrors getAvailableSocialPlatform. A platform added to one function must be added to
        // the other, or the two results will disagree.
        val remoteConfig = GameContext.getRemoteConfig() ?: return emptyList()

        val elements = mutableListOf<ShareElement>()

        if (remoteConfig.isShareToFacebook) {
            elements.add(ShareElement(SocialPlatform.FACEBOOK, remoteConfig.shareUrlForFacebook))
        }

        if (remoteConfig.isShareToLine) {
            elements.add(ShareElement(SocialPlatform.LINE, remoteConfig.shareUrlForLine))
        }

        if (remoteConfig.isShareToVK) {
            elements.add(ShareElement(SocialPlatform.VK, remoteConfig.shareUrlForVK))
        }

        if (remoteConfig.isShareToWhatsApp) {
            elements.add(ShareElement(SocialPlatform.WHATSAPP, remoteConfig.shareUrlForWhatsApp))
        }

        if (remoteConfig.isShareToKakao) {
            elements.add(ShareElement(SocialPlatform.KAKAO, remoteConfig.shareUrlForKakao))
        }

        if (remoteConfig.isShareToMessenger) {
            elements.add(ShareElement(SocialPlatform.MESSENGER, remoteConfig.shareUrlForMessenger))
        }

        return elements
    }
}
