package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat
import org.json.JSONObject

class RemoteConfig {

    @JvmField
    var jsonConfig: JSONObject? = null

    @JvmField
    var isReady = false

    @JvmField
    var source: String? = null

    @JvmField
    var adWeights = arrayOfNulls<ArrayList<NetworkConfig>>(AdFormat.values().size)

    @JvmField
    var adConfigs = arrayOfNulls<JSONObject>(0)

    @JvmField
    var pendingSources: List<String>? = null

    @JvmField
    var trialAdFreeInterval = -1

    @JvmField
    var ipAddress: String? = null

    @JvmField
    var region: String? = null

    @JvmField
    var city: String? = null

    @JvmField
    var timeZone: String? = null

    @JvmField
    var interests: List<String>? = null

    @JvmField
    var keywords: List<String>? = null

    @JvmField
    var contentUrls: List<String>? = null

    @JvmField
    var statisticsMode = 0

    @JvmField
    var statisticsPercent = -1

    @JvmField
    var countryIso3: String? = null

    @JvmField
    var privacyPolicy: String? = null

    @JvmField
    var privacyFlags = 0

    val networks: List<NetworkConfig>
        get() = adWeights.filterNotNull().flatten()

    // Every value that other holds wins, but format lists are appended: entries already here (the
    // debug ones) stay first.
    fun merge(other: RemoteConfig) {
        for (field in RemoteConfig::class.java.declaredFields) {
            val value = field.get(other) ?: continue
            if (field.name == "adWeights") {
                other.adWeights.forEachIndexed { format, list ->
                    if (list != null) adWeights[format] = ArrayList(adWeights[format].orEmpty() + list)
                }
            } else if (field.name != "adConfigs" || other.adConfigs.isNotEmpty()) {
                field.set(this, value)
            }
        }
    }
}
