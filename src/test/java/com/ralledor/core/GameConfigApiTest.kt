/*
 * Runs GameConfigApi and RealNameApi against a stub server whose replies are files under the
 * temporary folder, stored at the request path. Each call returns a PromiseInterface, which
 * await() turns into a blocking result. The tests then check the decoded value, the raw reply
 * stored in GameContext.settings and the request the server received.
 */
package com.ralledor.core

import com.ralledor.core.entities.AppInfo
import com.ralledor.core.entities.GameLocale
import com.ralledor.core.entities.PlayIntegrityStatus
import com.ralledor.core.entities.RemoteGameConfig
import com.ralledor.core.entities.SocialMedia
import com.ralledor.core.network.RestfulHttpEngine
import com.ralledor.core.reasons.HHGamesUnRealNameReason
import com.ralledor.core.utils.PromiseInterface
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class GameConfigApiTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: StubServer
    private val api = GameConfigApi(RestfulHttpEngine())

    @Before
    fun start() {
        server = StubServer(folder.root).start(0)
        // Both base URLs point at the stub, and the game code g1 and locale ko set here appear in
        // the request paths that serve() must match.
        GameContext.apiBaseUrl = server.url()
        GameContext.partnerBaseUrl = server.url()
        GameContext.setAppInfo(AppInfo(gameCode = "g1"))
        GameContext.locale = GameLocale("ko")
    }

    @After
    fun stop() = server.stop()

    private fun serve(path: String, reply: String) = File(folder.root, path).apply { parentFile!!.mkdirs() }.writeText(reply)

    /** The value, or the reason it was rejected. */
    private fun <T> PromiseInterface<T>.await(): Any? {
        val latch = CountDownLatch(1)
        var outcome: Any? = null
        // Whichever handler runs first releases the single-count latch, and the latch also makes
        // the outcome written on the callback's thread visible here.
        then { _, value -> outcome = value; latch.countDown() }.otherwise { _, reason -> outcome = reason; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun configurationsAreStoredAndReadBackByGameContext() {
        val reply = """{"country3":"KOR","googleAllowed":true}"""
        serve("api/v2.0/game/g1/configurations", reply)
        assertEquals("KOR", (api.getConfigurations().await() as RemoteGameConfig).country3)
        assertEquals("GET", server.requests[0].method)
        // The reply is stored verbatim under remoteGameConfig and parsed again by
        // remoteGameConfig() and getRemoteConfig().
        assertEquals(reply, GameContext.settings["remoteGameConfig"])
        assertEquals("KOR", GameContext.remoteGameConfig()!!.country3)
        assertTrue(GameContext.getRemoteConfig()!!.googleAllowed)
    }

    @Test
    fun commonConfigsTakeTheLanguageAndFillTheCachedConfig() {
        val reply = """{"dynamicTerms":{"privacy":"p1"},"links":[]}"""
        serve("api/v2.0/game/g1/ko/common-configs", reply)
        assertTrue(api.getCommonConfigs().await() is SocialMedia)
        // With no stored remoteGameConfig, fetching the common configs does not create one.
        assertNull(GameContext.remoteGameConfig())
        assertEquals(reply, GameContext.settings["socialMediaConfig"])

        GameContext.settings["remoteGameConfig"] = """{"country3":"JPN"}"""
        assertTrue(api.getCommonConfigs().await() is SocialMedia)
        // Once a remoteGameConfig is stored, the next fetch adds the dynamicTerms from the common
        // configs to it.
        val terms = GameContext.remoteGameConfig()!!.dynamicTerms!!.terms
        assertEquals("p1", terms.jsonObject["privacy"]!!.jsonPrimitive.content)
    }

    @Test
    fun thirdPartyTokensAreStoredAndReloaded() {
        serve("api/v1.0/game/g1/third-party-tokens", """{"adjust":"t1"}""")
        // The promise resolves with Unit, and the tokens are kept both as the raw JSON and as a
        // parsed map.
        assertEquals(Unit, api.getThirdPartyTokens().await())
        assertEquals("""{"adjust":"t1"}""", GameContext.settings["third-party-tokens"])
        assertEquals("t1", GameContext.thirdPartyTokens["adjust"])
    }

    @Test
    fun integrityStatusesMapAsWritten() {
        val statuses = mapOf(
            """{"status":1}""" to PlayIntegrityStatus.NORMAL,
            """{"status":"-101"}""" to PlayIntegrityStatus.UNRECOGNIZED_VERSION,
            """{"status":-102}""" to PlayIntegrityStatus.UNEVALUATED,
            """{"status":-501}""" to PlayIntegrityStatus.SDK_SERVER_ERROR,
            """{"status":-1}""" to PlayIntegrityStatus.GOOGLE_API_EXCEPTION,
            """{}""" to PlayIntegrityStatus.UNKNOWN_ERROR
        )
        for ((reply, status) in statuses) {
            serve("api/v1.0/game/g1/verifyIntegrity", reply)
            // The reply doubles as the assertion message, so a failing entry names itself. status
            // may come as a number or a numeric string, and a missing status maps to
            // UNKNOWN_ERROR.
            assertEquals(reply, status, api.verifyIntegrity("tok").await())
        }
        // requests[0] is the first POST of the loop, which sends the token as JSON.
        assertEquals("POST", server.requests[0].method)
        assertEquals("""{"integrityToken":"tok"}""", server.requests[0].body)
        serve("api/v1.0/game/g1/verifyIntegrity", """{"status":"bad"}""")
        // A status that is not a number rejects the promise with NumberFormatException.
        assertTrue(api.verifyIntegrity("tok").await() is NumberFormatException)
    }

    @Test
    fun realNameResolvesOnlyForACompleteProfile() {
        val realName = RealNameApi(RestfulHttpEngine())
        val path = "api/v1/user/profile/p2/check"
        GameContext.systemPropertyStore.remove("hhGameToken")
        // Without hhGameToken the call is rejected before any request is sent.
        assertEquals("Token is empty", (realName.checkRealName("p1").await() as Throwable).message)
        assertTrue(server.requests.isEmpty())

        GameContext.systemPropertyStore["hhGameToken"] = "tok"
        serve("api/v1/user/profile/p1/check", """{"data":{"is_complete":2}}""")
        assertEquals(Unit, realName.checkRealName("p1").await())
        // The token goes out as a Bearer header, and is_complete 2 resolves the promise and stores
        // 1 under the profile id.
        assertEquals("Bearer tok", server.requests[0].header("Authorization"))
        assertEquals("1", GameContext.settings["p1"])

        val rejections = mapOf(
            """{"data":{"is_complete":0}}""" to "User info is not complete",
            """{"code":0}""" to "The 'data' node is missing."
        )
        for ((reply, message) in rejections) {
            serve(path, reply)
            // is_complete 0 and a reply without data are both rejected with
            // HHGamesUnRealNameReason, and the value stored for p2 reads as empty.
            assertEquals(message, (realName.checkRealName("p2").await() as HHGamesUnRealNameReason).message)
        }
        assertEquals("", GameContext.settings["p2"])
        // A 500 status rejects with a reason whose message starts with HTTP 500.
        File(folder.root, "$path.status").writeText("500")
        val failure = realName.checkRealName("p2").await() as HHGamesUnRealNameReason
        assertTrue(failure.message!!.startsWith("HTTP 500"))
    }
}
