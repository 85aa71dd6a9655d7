package com.velvovik.internal.services

class PrivacyService {

    @JvmField
    var consentStatus = 0

    @JvmField
    var doNotSellStatus = 0

    @JvmField
    var privacyPolicy: String? = null

    fun isAppliesGDPR() = privacyPolicy == "gdpr"

    fun isAppliesCOPPA(network: String) = privacyPolicy == "coppa"

    fun hasConsentGDPR(network: String): Boolean? = when (consentStatus) {
        1 -> true
        2 -> false
        else -> null
    }
}
