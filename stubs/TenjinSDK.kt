// Stand-in for the Tenjin SDK: keeps what each call told it, in calls.
package com.tenjin.android

import android.content.Context

class TenjinSDK private constructor(val apiKey: String) {

    /**
     * These methods only append to calls, while the real Tenjin SDK acts on them.
     */
    val calls = ArrayList<String>()

    fun optIn() {
        calls.add("optIn")
    }

    fun optOut() {
        calls.add("optOut")
    }

    fun optOutParams(params: Array<String>) {
        calls.add("optOutParams " + params.joinToString(","))
    }

    fun setCacheEventSetting(enabled: Boolean?) {
        calls.add("setCacheEventSetting $enabled")
    }

    fun connect() {
        calls.add("connect")
    }

    companion object {
        @JvmStatic
        var instance: TenjinSDK? = null

        @JvmStatic
        fun getInstance(context: Context, apiKey: String) = TenjinSDK(apiKey).also { instance = it }
    }
}
