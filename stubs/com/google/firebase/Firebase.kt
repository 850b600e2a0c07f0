// Stand-in for Firebase's Kotlin entry point: the products hang on it as extension properties.
package com.google.firebase

object Firebase
