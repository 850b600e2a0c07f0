/*
 * Thin wrappers over android.util.Log at debug, warning and error level, tagged Nova unless a tag
 * is passed.
 */
package com.ralledor.core.logging

import android.util.Log

private const val TAG = "Nova"

fun mdebug(message: String) {
    Log.d(TAG, message)
}

fun mwarning(message: String) {
    Log.w(TAG, message)
}

fun mwarning(tag: String, message: String) {
    Log.w(tag, message)
}

fun merror(message: String) {
    Log.e(TAG, message)
}
