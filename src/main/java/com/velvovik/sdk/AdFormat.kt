package com.velvovik.sdk

enum class AdFormat(val value: Int, val label: String) {
    BANNER(0, "Banner"),
    INTERSTITIAL(1, "Interstitial"),
    REWARDED(2, "Rewarded"),
    APP_OPEN(3, "AppOpen"),
    NATIVE(4, "Native")
}
