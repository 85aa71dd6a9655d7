package com.velvovik.internal.impl

import com.cleversolutions.ads.AdsSettings

class AdsSettingsImpl : AdsSettings {

    override var debugMode = false

    override var loadingMode = 0

    var trialAdFreeInterval = 0
}
