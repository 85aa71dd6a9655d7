package com.velvovik.internal.mediation

import com.velvovik.mediation.core.MediationAdapterBase

class NetworkConfig(val network: Int, val identifier: String) {

    @JvmField
    var cachedAdapter: MediationAdapterBase? = null
}

class ConfigEntry
