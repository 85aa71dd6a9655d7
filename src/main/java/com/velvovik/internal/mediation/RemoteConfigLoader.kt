package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.sdk.AdFormat
import org.json.JSONArray
import org.json.JSONObject

object RemoteConfigLoader {

    private const val CACHE = "com.velvovik.config"
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    fun loadCached(context: Context, id: String): RemoteConfig? {
        val prefs = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE)
        val json = prefs.getString(id, null) ?: return null
        return parse(JSONObject(json)).apply {
            isReady = System.currentTimeMillis() - prefs.getLong("$id.time", 0) < DAY_MILLIS
        }
    }

    // The app bundles a default configuration as the Java resource cas_settings_<id>.json.
    fun loadDefault(context: Context, id: String): RemoteConfig? {
        val stream = context.classLoader.getResourceAsStream("cas_settings_$id.json") ?: return null
        return parse(JSONObject(stream.bufferedReader().use { it.readText() }))
    }

    fun save(context: Context, id: String, json: String) {
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
            .putString(id, json)
            .putLong("$id.time", System.currentTimeMillis())
            .apply()
    }

    fun createDebug() = RemoteConfig().apply {
        for (format in AdFormat.values()) {
            adWeights[format.value] = arrayListOf(NetworkConfig(0, "demo"))
        }
    }

    fun parse(json: JSONObject) = RemoteConfig().apply {
        jsonConfig = json
        source = json.optString("source", null)
        ipAddress = json.optString("ipAddress", null)
        region = json.optString("region", null)
        city = json.optString("city", null)
        timeZone = json.optString("timeZone", null)
        countryIso3 = json.optString("countryIso3", null)
        privacyPolicy = json.optString("privacyPolicy", null)
        trialAdFreeInterval = json.optInt("trialAdFreeInterval", -1)
        statisticsMode = json.optInt("statisticsMode")
        statisticsPercent = json.optInt("statisticsPercent", -1)
        privacyFlags = json.optInt("privacyFlags")
        interests = json.optJSONArray("interests")?.strings()
        keywords = json.optJSONArray("keywords")?.strings()
        contentUrls = json.optJSONArray("contentUrls")?.strings()
        pendingSources = json.optJSONArray("pendingSources")?.strings()
        val weights = json.optJSONArray("adWeights")
        if (weights != null) for (format in 0 until minOf(weights.length(), adWeights.size)) {
            val list = weights.optJSONArray(format) ?: continue
            adWeights[format] = ArrayList(List(list.length()) {
                val network = list.getJSONObject(it)
                NetworkConfig(network.getInt("network"), network.getString("identifier"))
            })
        }
        val configs = json.optJSONArray("adConfigs")
        if (configs != null) adConfigs = Array(configs.length()) { configs.optJSONObject(it) }
    }

    private fun JSONArray.strings() = List(length()) { getString(it) }
}
