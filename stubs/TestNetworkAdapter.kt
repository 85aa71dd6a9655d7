// Stand-in for a mediated ad network's adapter: binds network 0, initializes at once and
// gives a loader for every format.
package com.velvovik.stubs

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

class TestNetworkAdapter : MediationAdapterBase() {

    init {
        config.label = "TestNetwork"
        config.bindAdapter(0, this)
    }

    /**
     * Reports success at once, with no network SDK behind it.
     */
    override fun initAds(request: MediationInitAdRequest) = request.onSuccess()

    override fun loadAd(request: MediationBannerAdRequest) = Loader(request)

    override fun loadAd(request: MediationInterstitialAdRequest) = Loader(request)

    override fun loadAd(request: MediationRewardedAdRequest) = Loader(request)

    override fun loadAd(request: MediationAppOpenAdRequest) = Loader(request)

    override fun loadAd(request: MediationNativeAdRequest) = Loader(request)

    /**
     * Loader adds nothing to MediationAdLoader but toString.
     */
    class Loader(private val request: MediationAdUnitRequest) : MediationAdLoader {
        override fun toString() = "TestNetwork ${request.format.label} ad"
    }
}
