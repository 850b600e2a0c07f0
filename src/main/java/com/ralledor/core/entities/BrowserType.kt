package com.ralledor.core.entities

/**
 * Where a url opens: the SDK's own WebView (Customer) or the device's browser.
 */
enum class BrowserType {
    Customer,
    Browser
}
