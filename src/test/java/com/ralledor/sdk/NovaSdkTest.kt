/*
 * Robolectric tests of the SDK's start-up, analytics, attribution, billing dialogs, Firebase
 * logging and web opening, read back through fields on the test doubles such as events, consent
 * and userProperties. State lives in singletons shared by all tests: PackageSettings, GameContext,
 * TDAnalytics, Adjust, StoreBilling. A test that changes such state puts it back with withSetting
 * or try/finally, so later tests still see the shipped values. Dialogs and background work are
 * settled explicitly by idling the main looper or waiting on executors before any assertion reads
 * a result.
 */
package com.ralledor.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.remoteconfig.task.ConfigTaskExecutor
import cn.thinkingdata.strategy.TDStrategy
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.analytics.FirebaseAnalytics
import com.kakao.sdk.common.KakaoSdk
import com.ralledor.core.GameContext
import com.ralledor.core.entities.BrowserType
import com.ralledor.core.entities.Player
import com.ralledor.core.payment.entities.PayOrder
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.activity.WebViewActivity
import com.ralledor.sdk.entity.PackageSettings
import com.ralledor.sdk.pament.InAppBilling
import com.ralledor.sdk.service.FirebaseSdkService
import com.ralledor.sdk.utils.AdapterUtil
import com.ralledor.sdk.utils.WebUtils
import com.ralledor.sdk.utils.other.AdjustUtil
import com.ralledor.sdk.utils.other.FlexionSdkUtils
import com.ralledor.sdk.utils.other.KakaoUtil
import com.ralledor.sdk.utils.other.TDUtil
import com.sobot.chat.ZCSobotApi
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stub.billing.StoreBilling
import stub.server.RemoteConfigRoute
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class NovaSdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    /**
     * The Firebase double for this application; the Firebase test reads its events list, consent
     * map and userId.
     */
    private val analytics = FirebaseAnalytics.getInstance(app)

    @Before
    fun start() {
        // setup() runs create, start and resume, so the web tests can start activities from it and
        // read them back through shadowOf(activity).nextStartedActivity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs [block] with one shipped setting changed (null: left out). */
    private fun withSetting(key: String, value: String?, block: () -> Unit) {
        // The shipped value is captured before any change, so the finally block can restore it
        // even when block throws.
        val shipped = PackageSettings.get(key)
        // A null value removes the key, so the code under test sees the setting as absent rather
        // than empty.
        if (value == null) PackageSettings.values.remove(key) else PackageSettings.values[key] = value
        try { block() } finally { PackageSettings.values[key] = shipped }
    }

    /**
     * Reads a promise's result without waiting: it registers handlers and returns what they stored
     * at once. A resolved value comes back as is, a rejection as its message (for example "User
     * cancel"), and a promise not yet settled gives the string "pending". Callers must settle the
     * promise first.
     */
    private fun <T> PromiseInterface<T>.outcome(): Any? {
        var outcome: Any? = "pending"
        then { _, value -> outcome = value }.otherwise { _, reason -> outcome = reason.message }
        return outcome
    }

    @Test
    fun startSetsUpTheCoreAndInitsFromTheShippedSettings() {
        // Nothing is called before these checks: they read state that the application's start-up
        // already built.
        assertEquals("http://127.0.0.1:18080", GameContext.apiBaseUrl)
        assertEquals("game", GameContext.current().gameCode)
        assertEquals(GameContext.settings["deviceId"], GameContext.current().deviceId)
        assertSame(GameContext, AdapterUtil.sdkCore)
        assertTrue(AdapterUtil.paymentHandler is InAppBilling)
        assertEquals("local-kakao-app-key", KakaoSdk.appKey)
        assertEquals("local-sobot-app-key", ZCSobotApi.appKey)
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue("local-td-app-id" in TDStrategy.appIds)
        assertEquals("game", TDAnalytics.superProperties.getString("game_code"))
        // The TD distinct id is passed to Adjust as a global callback parameter, so the two
        // services can be matched per install.
        assertEquals(TDAnalytics.getDistinctId(), Adjust.globalCallbackParameters["ta_distinct_id"])
        assertEquals("local-adjust-token", Adjust.config.appToken)
        // Both values are cleared first, so the null checks below prove that init with the key
        // missing sets nothing, rather than passing on values left by start-up.
        KakaoSdk.appKey = null
        Adjust.config = null
        withSetting("kakaoAppKey", null) { KakaoUtil.init(app) }
        withSetting("adjustAppToken", null) { AdjustUtil.init(app, false) }
        assertNull(KakaoSdk.appKey)
        assertNull(Adjust.config)
    }

    @Test
    fun adjustAttributionReachesTheTdUserProfileAndSuperPropertiesDropNulls() {
        // A NaN cost is expected to reach the TD user profile as 0.0, not NaN.
        Adjust.setAttributionForTest(AdjustAttribution().apply { trackerToken = "tk"; costAmount = Double.NaN })
        assertEquals("tk", TDAnalytics.userProperties.getString("sdk_ad_tracker_token"))
        assertEquals(0.0, TDAnalytics.userProperties.getDouble("sdk_ad_cost_amount"), 0.0)
        // A second attribution overwrites the earlier tracker token, so the profile follows the
        // latest attribution.
        Adjust.setAttributionForTest(AdjustAttribution().apply { trackerToken = "organic" })
        assertEquals("organic", TDAnalytics.userProperties.getString("sdk_ad_tracker_token"))
        // A null entry is dropped rather than stored as JSON null, so has("guild") is false while
        // "level" keeps its Int value.
        TDUtil.setSuperProperties(mapOf("level" to 3, "guild" to null))
        assertEquals(3, TDAnalytics.superProperties.get("level"))
        assertFalse(TDAnalytics.superProperties.has("guild"))
    }

    @Test
    fun aStrategyResultShowsTheMessageDialogOnTheCurrentActivity() {
        // The server's address reaches TDUtil through tdServerUrl, so remote config and strategy
        // requests go to RemoteConfigRoute.
        val server = StubServer(File("stubs/data")).start(0)
        server.routes[RemoteConfigRoute.PATH] = RemoteConfigRoute()
        // Waits out each stage in order: a no-op queued on the config executor runs only after
        // earlier tasks, an empty submit does the same for TDStrategy's executor, and idling the
        // main looper then runs posted UI work such as the dialog. Each wait fails the test after
        // 20 seconds.
        fun settle() {
            val done = CountDownLatch(1)
            ConfigTaskExecutor.getInstance().execute { done.countDown() }
            assertTrue(done.await(20, TimeUnit.SECONDS))
            TDStrategy.executor.submit {}.get(20, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        try {
            // Both settings are changed only while TDUtil.init runs and are restored right after.
            withSetting("tdAppId", "strategy-dialog") { withSetting("tdServerUrl", server.url()) { TDUtil.init(app) } }
            settle()
            // The tracked event triggers the strategy; the second settle lets its evaluation
            // finish and post the dialog.
            TDAnalytics.track("level_up", JSONObject())
            settle()
        } finally {
            // Stopping in finally keeps a failed wait from leaving the server running for later
            // tests.
            server.stop()
        }
        // ShadowAlertDialog keeps the last dialog created, so this check is only valid after both
        // settles.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Welcome", shadowOf(dialog).title)
        assertEquals("A gift for your first level up.", shadowOf(dialog).message)
    }

    @Test
    fun flexionIsNullForAnotherStoreAndWithoutItsModule() {
        // Null is expected with the shipped store code and also with sCode set to "flexion".
        assertNull(FlexionSdkUtils.init(app))
        withSetting("sCode", "flexion") { assertNull(FlexionSdkUtils.init(app)) }
    }

    @Test
    fun billingDialogsSettleTheirPromises() {
        val billing = InAppBilling()
        val looper = shadowOf(Looper.getMainLooper())
        // Idling first shows a dialog the billing code posted to the main thread; idling again
        // after the click runs the button handler and the promise callbacks before outcome() reads
        // them.
        fun clickOn(button: Int): AlertDialog {
            looper.idle()
            return ShadowAlertDialog.getLatestAlertDialog().also { it.getButton(button).performClick(); looper.idle() }
        }
        // The verify dialog shows the verification_failed text, and its positive button resolves
        // the promise with Unit.
        val verify = Promise<Unit>().also { billing.verifyOrder(it) }
        val dialog = clickOn(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.verification_failed), shadowOf(dialog).message)
        assertEquals(Unit, verify.outcome())
        val delivery = Promise<Unit>().also { billing.checkDelivery(it) }
        // The negative button rejects the delivery promise with "User cancel".
        clickOn(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("User cancel", delivery.outcome())
        val pending = Promise<Unit>().also { billing.pendingNotice(it) }
        val notice = clickOn(DialogInterface.BUTTON_POSITIVE)
        // The pending notice hides its negative button, leaving only the positive one to resolve
        // the promise.
        assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(Unit, pending.outcome())
    }

    @Test
    fun startPurchaseReturnsTheSharedPromiseThatTheStoreSettles() {
        val billing = InAppBilling()
        val order = PayOrder("A12", "gems")
        // The store double is unpaid by default, so the returned promise, the same object as
        // startPurchasePromise, is rejected with "User cancel".
        val unpaid = billing.startPurchase(order)
        assertSame(billing.startPurchasePromise, unpaid)
        assertEquals("User cancel", unpaid.outcome())
        StoreBilling.setPaidForTest(true)
        // Paid mode resolves with the order that was passed in; finally resets it so other tests
        // keep the unpaid default.
        try { assertEquals(order, billing.startPurchase(order).outcome()) } finally { StoreBilling.setPaidForTest(false) }
    }

    @Test
    fun firebaseLogsTypedValuesRevenueConsentUserAndAdIdOnlyWithPlayServices() {
        // Counting events first proves that revenue is not logged while the Play services package
        // is missing.
        val before = analytics.events.size
        FirebaseSdkService.logRevenue(4.99, "USD", "A12")
        assertEquals(before, analytics.events.size)
        // Installing a package named com.google.android.gms makes the Play services check pass for
        // the rest of this test.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // String, Long and Double values are kept (2L stays a Long), while the list value "tags"
        // is dropped.
        FirebaseSdkService.logEvent("level_up", mapOf("name" to "a", "big" to 2L, "rate" to 1.5, "tags" to listOf(1)))
        val event = analytics.events.last()
        assertEquals("level_up", event.first)
        assertEquals(setOf("name", "big", "rate"), event.second.keySet())
        assertEquals(2L, event.second.get("big"))
        FirebaseSdkService.logRevenue(4.99, "USD", "A12")
        val revenue = analytics.events.last().second
        assertEquals(listOf("A12", "USD", 4.99), listOf(revenue.getString("transaction_id"), revenue.getString("currency"), revenue.getDouble("value")))
        // Only the ANALYTICS_STORAGE and AD_USER_DATA types are checked for this call.
        FirebaseSdkService.setConsent(true, false, true, false)
        assertEquals(FirebaseAnalytics.ConsentStatus.DENIED, analytics.consent[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE])
        assertEquals(FirebaseAnalytics.ConsentStatus.GRANTED, analytics.consent[FirebaseAnalytics.ConsentType.AD_USER_DATA])
        // setUserId reads the current player from GameContext, so the player is set first.
        GameContext.player = Player("p1", "token")
        FirebaseSdkService.setUserId()
        assertEquals("p1", analytics.userId)
        FirebaseSdkService.getAdIDbyCoroutine(app)
        // The ad id arrives from a coroutine, so this polls every 100 ms for at most 200 rounds,
        // about 20 seconds. 36 is the length of a hyphenated UUID string.
        for (i in 0 until 200) if (GameContext.systemPropertyStore["adId"].isEmpty()) Thread.sleep(100)
        assertEquals(36, GameContext.systemPropertyStore["adId"].length)
    }

    @Test
    fun customerOpensWebViewActivityWithTheUrl() {
        // The Customer type opens the URL inside the app's WebViewActivity rather than an outside
        // browser.
        WebUtils.open(activity, "http://127.0.0.1:18080/help", BrowserType.Customer)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // Building the activity from the captured intent makes it read the URL the way a real
        // start would.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The test expects the WebView to be the first child of the activity's content frame.
        val webView = web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:18080/help", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun browserStartsAChooserOrTheInstallABrowserIntent() {
        WebUtils.open(activity, "http://127.0.0.1:18080/news", BrowserType.Browser)
        // With no browser able to handle http yet, open falls back to a Play Store intent for
        // Chrome.
        assertEquals("https://play.google.com/store/apps/details?id=com.android.chrome", shadowOf(activity).nextStartedActivity.dataString)
        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        // Registers an activity that handles VIEW for http with the DEFAULT category; after that
        // open wraps the VIEW intent in a chooser, whose EXTRA_INTENT carries the URL.
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        WebUtils.open(activity, "http://127.0.0.1:18080/news", BrowserType.Browser)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION")
        assertEquals("http://127.0.0.1:18080/news", (started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
    }
}
