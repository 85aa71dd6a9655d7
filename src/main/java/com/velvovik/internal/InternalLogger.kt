package com.velvovik.internal

import android.util.Log

object InternalLogger {

    fun log(message: String, error: String, priority: Int, tag: String) {
        Log.println(priority, tag, message + error)
    }
}
