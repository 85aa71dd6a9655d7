package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {

    fun main(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }

    fun main(delayMillis: Int, task: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(task, delayMillis.toLong())
    }
}
