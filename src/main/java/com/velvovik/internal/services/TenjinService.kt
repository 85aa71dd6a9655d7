package com.velvovik.internal.services

import android.content.Context

class TenjinService(private val tenjinClass: Class<*>) {

    @JvmField
    var apiKey: String? = null

    @JvmField
    var client: Any? = null

    fun applyApiKey(key: String) {
        apiKey = key
    }

    fun obtainInstance(): Any? {
        val key = apiKey ?: return null
        client = tenjinClass.getMethod("getInstance", Context::class.java, String::class.java)
            .invoke(null, ServiceRegistry.contextService.context, key)
        return client
    }

    fun connect() {
        tenjinClass.getMethod("connect").invoke(client ?: return)
    }
}
