package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest

class NullAdapter private constructor() : MediationAdapterBase() {

    override fun initAds(request: MediationInitAdRequest) {
        request.onFailure(AdError.NOT_INITIALIZED)
    }

    companion object {
        @JvmField
        val instance = NullAdapter()
    }
}
