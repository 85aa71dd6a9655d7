package com.cleversolutions.ads

class AdError(val code: Int, val message: String) {

    override fun toString() = "AdError($code, $message)"

    companion object {
        @JvmField
        val NO_CONNECTION = AdError(2, "No internet connection detected")

        @JvmField
        val NO_FILL = AdError(3, "No Fill")

        @JvmField
        val NOT_INITIALIZED = AdError(7, "Initialization SDK is not completed yet")
    }
}
