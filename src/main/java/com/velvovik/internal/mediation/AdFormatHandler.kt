package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

class AdFormatHandler(val format: AdFormat, private val waterfall: List<NetworkConfig>) : MediationAdLoader {

    @JvmField
    var listeners: ArrayList<MediationAdUnitRequest>? = null

    @JvmField
    var flags = 0

    @JvmField
    val requests = ArrayList<MediationAdUnitRequest>()

    fun start() {
        for (network in waterfall) {
            val adapter = network.cachedAdapter ?: ServiceRegistry.networks.getAdapter(network.network, null)
            network.cachedAdapter = adapter
            val loader = when (format) {
                AdFormat.BANNER -> adapter.loadAd(MediationBannerAdRequest().also(requests::add))
                AdFormat.INTERSTITIAL -> adapter.loadAd(MediationInterstitialAdRequest().also(requests::add))
                AdFormat.REWARDED -> adapter.loadAd(MediationRewardedAdRequest().also(requests::add))
                AdFormat.APP_OPEN -> adapter.loadAd(MediationAppOpenAdRequest().also(requests::add))
                AdFormat.NATIVE -> adapter.loadAd(MediationNativeAdRequest().also(requests::add))
            }
            if (loader != null) {
                listeners?.forEach { it.onSuccess(loader) }
                return
            }
        }
        listeners?.forEach { it.onFailure(AdError.NO_FILL) }
    }
}
