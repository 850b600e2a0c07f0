/*
 * Checks utilities that read the shared GameContext: placeholder replacement in URLs, login and
 * connect platform lists taken from the stored remoteGameConfig JSON, and share platforms. It also
 * checks that PersistentMutableKVStorage writes to MMKV or, once the default MMKV instance is
 * null, to SharedPreferences. Tests set GameContext fields directly, and some reset them at the
 * end.
 */
package com.ralledor.core

import com.ralledor.core.entities.AppInfo
import com.ralledor.core.entities.GameLocale
import com.ralledor.core.entities.GameRole
import com.ralledor.core.entities.Platform
import com.ralledor.core.entities.PlatformConnection
import com.ralledor.core.entities.RevealedPlatform
import com.ralledor.core.entities.ShareElement
import com.ralledor.core.entities.SocialPlatform
import com.ralledor.core.utils.PlaceHolderUtil
import com.ralledor.core.utils.PlatformUtil
import com.ralledor.core.utils.SocialPlatformUtils
import com.ralledor.sdk.utils.NovaApplication
import com.ralledor.sdk.utils.PersistentMutableKVStorage
import com.tencent.mmkv.MMKV
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreUtilsTest {

    @Test
    fun placeholdersComeFromTheContext() {
        GameContext.setAppInfo(AppInfo(gameCode = "g1", deviceId = "d1"))
        GameContext.gameRole = GameRole("r1", "a b&c", 7, "s1")
        GameContext.locale = GameLocale("ko")
        GameContext.adjustSettings.value["adjustAdid"] = "ad1"
        val url = "{gameCode}/{roleId}/{serverId}/{roleLevel}/{lang}/{deviceId}/{adid}/{roleName}/{ext}/{foo}"
        // Known placeholders take their values from GameContext and are form-encoded, so roleName
        // a b&c becomes a+b%26c and extensionParam x=1 2 becomes x%3D1+2. roleLevel 7 prints as 7,
        // and the unknown {foo} is left as written.
        assertEquals("g1/r1/s1/7/ko/d1/ad1/a+b%26c/x%3D1+2/{foo}", PlaceHolderUtil.replacePlaceholders(url, extensionParam = "x=1 2"))
        assertEquals("", PlaceHolderUtil.replacePlaceholders(""))
        GameContext.gameRole = null
    }

    @Test
    fun platformListsFollowTheRemoteConfigFlags() {
        GameContext.settings["remoteGameConfig"] = """{"googleAllowed":true,"emailAllowed":true,"vkAllowed":false}"""
        // Only flags set to true count, so vk is left out; getAllPlatforms also lists DEVICE,
        // which supportLogin still rejects.
        assertArrayEquals(arrayOf(RevealedPlatform.GOOGLE, RevealedPlatform.EMAIL), PlatformUtil.getLoginPlatforms())
        assertArrayEquals(
            arrayOf(RevealedPlatform.GOOGLE, RevealedPlatform.DEVICE, RevealedPlatform.EMAIL),
            PlatformUtil.getAllPlatforms()
        )
        assertFalse(PlatformUtil.supportLogin(Platform.DEVICE))
        PlatformRegistry.connections = listOf(PlatformConnection(Platform.GOOGLE))
        // An existing GOOGLE connection means GOOGLE cannot be connected again, while EMAIL can be
        // and the disallowed VK cannot.
        assertFalse(PlatformUtil.supportConnect(Platform.GOOGLE))
        assertTrue(PlatformUtil.supportConnect(Platform.EMAIL))
        assertFalse(PlatformUtil.supportConnect(Platform.VK))
        PlatformRegistry.connections = null
    }

    @Test
    fun sharePlatformsFollowTheWrittenOrder() {
        assertTrue(SocialPlatformUtils.getAvailableSocialPlatform().isEmpty())
        assertTrue(SocialPlatformUtils.shareElements().isEmpty())
        GameContext.settings["remoteGameConfig"] =
            """{"isShareToMessenger":true,"shareUrlForMessenger":"m","isShareToLine":false,"isShareToFacebook":true,"shareUrlForFacebook":"f"}"""
        // Facebook comes before Messenger although the JSON names Messenger first, and Line is
        // left out because its flag is false.
        assertEquals(
            listOf(SocialPlatform.FACEBOOK to "f", SocialPlatform.MESSENGER to "m"),
            SocialPlatformUtils.getAvailableSocialPlatform().toList()
        )
        assertEquals(
            listOf(ShareElement(SocialPlatform.FACEBOOK, "f"), ShareElement(SocialPlatform.MESSENGER, "m")),
            SocialPlatformUtils.shareElements()
        )
    }

    @Test
    fun storageGoesThroughMmkvOrSharedPreferences() {
        val storage = PersistentMutableKVStorage()
        storage["k"] = "v"
        // An empty key and an empty value are not stored, so apart from deviceId only k is listed.
        storage[""] = "x"
        storage["e"] = ""
        assertEquals("v", NovaApplication.mmkvDefault!!.decodeString("k", ""))
        assertArrayEquals(arrayOf("deviceId", "k"), storage.allKeys().sortedArray())
        PersistentMutableKVStorage("named")["n"] = "1"
        assertEquals("1", MMKV.mmkvWithID("named").decodeString("n", ""))

        // With the default MMKV instance gone, reads and writes go to the sdkShared
        // SharedPreferences, which lacks the MMKV value of k, so k reads as empty.
        NovaApplication.mmkvDefault = null
        assertEquals("", storage["k"])
        storage["k"] = "w"
        storage["e"] = ""
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("sdkShared", Context.MODE_PRIVATE)
        assertEquals(mapOf("k" to "w"), preferences.all)
        storage.remove("k")
        assertEquals(0, storage.allKeys().size)
    }
}
