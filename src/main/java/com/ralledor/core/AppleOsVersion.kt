package com.ralledor.core

/**
 * OS versions from which Apple login is offered.
 */
enum class AppleOsVersion(val major: Int) {
    IOS_13(13)
}
