package com.velvovik.mediation.core

import com.velvovik.internal.services.PrivacyService
import kotlin.reflect.KClass

abstract class MediationAdapterBase {

    @JvmField
    val config = AdapterConfig()

    val logTag: String
        get() = config.label

    @JvmField
    var isInitialized = false

    lateinit var initRequest: MediationInitAdRequest

    abstract fun initAds(request: MediationInitAdRequest)

    open fun getNetworkClass(): KClass<*>? = null

    open fun getAdapterVersion(): String = ""

    open fun getSDKVersion(): String = ""

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = null

    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = null

    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = null

    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = null

    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = null

    // Networks that pass privacy on to their SDK override this.
    open fun onUserPrivacyChanged(privacy: PrivacyService) = Unit
}
