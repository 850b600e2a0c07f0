package com.ralledor.sdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

/**
 * Follows the app's activities: the one in front, and how long the app has spent in the background.
 */
object ActivityUtil : Application.ActivityLifecycleCallbacks {
    lateinit var currentActivity: Activity

    private var startedActivities = 0
    private var backgroundTotalMs = 0L
    // -1 while the app is in the foreground (or before its first activity stops)
    private var backgroundSinceMs = -1L

    /**
     * Time spent in the background so far, in milliseconds.
     */
    val backgroundDurationMs: Long
        get() = backgroundTotalMs + if (backgroundSinceMs < 0) 0 else SystemClock.elapsedRealtime() - backgroundSinceMs

    fun isInitCurrentActivity(): Boolean = ::currentActivity.isInitialized

    fun init(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && backgroundSinceMs >= 0) {
            backgroundTotalMs += SystemClock.elapsedRealtime() - backgroundSinceMs
            backgroundSinceMs = -1
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) backgroundSinceMs = SystemClock.elapsedRealtime()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
