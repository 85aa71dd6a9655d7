package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.ServiceRegistry

class MediationInitAdRequest(private val adapter: MediationAdapterBase) {

    val isTestRequest = ServiceRegistry.isTestMode()

    fun buildAndInit() {
        adapter.initRequest = this
        adapter.initAds(this)
    }

    fun onSuccess() {
        adapter.isInitialized = true
        adapter.config.error = null
    }

    fun onFailure(error: AdError) {
        adapter.config.error = error
    }
}
