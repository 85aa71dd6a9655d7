package com.cleversolutions.ads

interface AdsSettings {
    var debugMode: Boolean
    var loadingMode: Int
}

class ConsentFlow(@JvmField var dismissListener: OnDismissListener?) {

    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }
}
