package com.ralledor.sdk.utils

import android.app.Application

object AdapterUtil {
    lateinit var application: Application
}
