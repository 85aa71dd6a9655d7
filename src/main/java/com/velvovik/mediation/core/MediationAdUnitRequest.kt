package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdFormat

interface MediationAdLoader

open class MediationAdUnitRequest(val format: AdFormat) {

    @JvmField
    var error: AdError? = null

    @JvmField
    var loader: MediationAdLoader? = null

    @JvmField
    var isCancelled = false

    fun onFailure(error: AdError) {
        if (!isCancelled) this.error = error
    }

    fun onSuccess(loader: MediationAdLoader) {
        if (!isCancelled) this.loader = loader
    }

    fun cancel() {
        isCancelled = true
    }
}

class MediationBannerAdRequest : MediationAdUnitRequest(AdFormat.BANNER)

class MediationInterstitialAdRequest : MediationAdUnitRequest(AdFormat.INTERSTITIAL)

class MediationRewardedAdRequest : MediationAdUnitRequest(AdFormat.REWARDED)

class MediationAppOpenAdRequest : MediationAdUnitRequest(AdFormat.APP_OPEN)

class MediationNativeAdRequest : MediationAdUnitRequest(AdFormat.NATIVE)
