package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.mediation.RemoteConfig
import org.json.JSONObject

class AdapterConfig {

    var id = ""

    var label = ""

    var network = -1

    var adapter: MediationAdapterBase? = null

    var error: AdError? = null

    var loadTimeout = 0

    var params: Map<String, String>? = null

    var priority = 0

    var remoteSettings: JSONObject? = null

    fun applyCasId(casId: String) {
        id = casId
    }

    fun bindAdapter(network: Int, adapter: MediationAdapterBase) {
        this.network = network
        this.adapter = adapter
    }

    fun setMainConfig(params: Map<String, String>?) {
        this.params = params
    }

    fun getBooleanParameter(name: String): Boolean? = params?.get(name)?.toBoolean()

    fun getStrParameter(name: String): String? = params?.get(name)

    fun getIntParameter(name: String, default: Int): Int = params?.get(name)?.toIntOrNull() ?: default

    fun applyRemoteConfig(config: RemoteConfig, settings: JSONObject?) {
        val json = settings ?: config.adConfigs.getOrNull(network) ?: return
        remoteSettings = json
        params = InternalUtils.toParams(json)
        priority = json.optInt("priority")
    }

    fun prepare(casId: String, options: Any?): MediationInitAdRequest? {
        val adapter = adapter ?: return null
        return if (adapter.isInitialized) null else MediationInitAdRequest(adapter)
    }
}
