package com.velvovik.internal.mediation

import com.velvovik.sdk.AdFormat

object AdUnitFactory {

    fun create(format: AdFormat, casId: String, config: RemoteConfig, weights: List<NetworkConfig>?): AdFormatHandler? {
        return AdFormatHandler(format, weights ?: return null)
    }
}
