// Plain stand-in for Firebase Crashlytics: keeps the log lines that would go with the next crash report.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()

    fun log(message: String) {
        logs.add(message)
    }

    companion object {
        internal val instance = FirebaseCrashlytics()
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.instance
