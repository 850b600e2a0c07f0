/*
 * Shows one web page full-screen in a WebView built in code, taking its address from the launching
 * intent.
 */
package com.ralledor.sdk.activity

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 在 WebView 中打开 extra "url"
 */
class WebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // 链接在本页面内打开
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing extra is passed on as an empty string.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
