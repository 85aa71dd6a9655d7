package com.velvovik.internal.services

import com.cleversolutions.ads.ConsentFlow
import com.velvovik.internal.mediation.RemoteConfig

class ConsentService {

    @JvmField
    var status = 0

    @JvmField
    var flow: ConsentFlow? = null

    // Tasks waiting for the consent flow; null while nothing is postponed.
    @JvmField
    var postponed: ArrayList<Runnable>? = null

    fun handleRemoteConfig(config: RemoteConfig): Boolean {
        if (flow == null || status != 0 || config.privacyPolicy == null) return false
        if (postponed == null) postponed = ArrayList()
        return true
    }

    fun notifyStatus(status: Int, listener: ConsentFlow.OnDismissListener?) {
        this.status = status
        listener?.onConsentFlowDismissed(status)
        val tasks = postponed ?: return
        postponed = null
        tasks.forEach { it.run() }
    }
}
