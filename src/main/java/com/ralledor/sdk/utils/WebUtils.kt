/*
 * Opens a URL either in the in-app `WebViewActivity` or through a system chooser for outside apps.
 * When no app can view the URL, the user is sent to a browser's store page instead.
 */
package com.ralledor.sdk.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat

import com.ralledor.core.entities.BrowserType
import com.ralledor.sdk.activity.WebViewActivity

object WebUtils {

    /**
     * Prefers the `market:` link when some app handles it; otherwise it returns the web store URL,
     * which any browser can open.
     */
    private fun createBrowserInstallIntent(context: Context): Intent {
        val marketIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome"))
        marketIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK
        val url = "https://play.google.com/store/apps/details?id=com.android.chrome"
        val webMarketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        webMarketIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        return if (marketIntent.resolveActivity(context.packageManager) != null) {
            marketIntent
        } else {
            webMarketIntent
        }
    }

    /**
     * 打开url - 根据类型打开 WebView 或设备浏览器
     */
    fun open(activity: Activity, url: String, showType: BrowserType){
        // The `when` covers both `BrowserType` values, so every call goes to exactly one opener.
        when(showType) {
            BrowserType.Customer -> openWebView(activity, url)
            BrowserType.Browser -> openBrowser(activity, url)
        }
    }

    /**
     * 打开url - 打开设备浏览器
     */
    fun openBrowser(context: Context, url: String) {
        val uri = Uri.parse(url)
        try {
            // The chooser wraps the view intent. If nothing resolves the view intent, the user is
            // sent to install a browser instead.
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            val intent = Intent.createChooser(viewIntent, "Open with...")
            // The check runs on `viewIntent`, not on the chooser, because a chooser intent always
            // resolves even when it has no targets.
            if (viewIntent.resolveActivity(context.packageManager) != null) {
                // `FLAG_ACTIVITY_NEW_TASK` lets this start from a non-Activity `Context`, such as
                // an application context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ContextCompat.startActivity(context, intent, null)
            } else {
                val installIntent = createBrowserInstallIntent(context)
                try {
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ContextCompat.startActivity(context, installIntent, null)
                } catch (activityNotFoundException: ActivityNotFoundException) {
                    activityNotFoundException.printStackTrace()
                }
            }
        } catch (e: Exception) {
            // Any other failure, for example while parsing the URI, is printed and not passed on.
            e.printStackTrace();
        }
    }

    /**
     * 打开WebView
     *
     */
    fun openWebView(activity: Activity, url: String) {
        try {
            val intent = Intent(activity, WebViewActivity::class.java)
            // The page address travels under the extra key "url".
            intent.putExtra("url", url)
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
