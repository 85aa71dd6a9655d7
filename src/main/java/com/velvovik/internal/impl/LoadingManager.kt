package com.velvovik.internal.impl

import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat

class LoadingManager(val adapter: MainAdAdapter, val enabledFormats: Int) : MediationManager {

    val interstitialAgent = Agent(AdFormat.INTERSTITIAL)

    val rewardedAgent = Agent(AdFormat.REWARDED)

    inner class Agent(private val format: AdFormat) {

        fun setAutoloadEnabled(enabled: Boolean) {
            if (!enabled) return
            val request = MediationAdUnitRequest(format)
            val unit = adapter.getOrCreateAdUnit(request, true) ?: return
            unit.listeners = (unit.listeners ?: ArrayList()).apply { add(request) }
            unit.start()
        }
    }
}
