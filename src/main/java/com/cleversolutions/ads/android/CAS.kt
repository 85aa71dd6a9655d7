package com.cleversolutions.ads.android

import android.app.Application
import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.LoadingManager
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.ServiceRegistry

object CAS {

    @JvmField
    val settings: AdsSettings = AdsSettingsImpl()

    @JvmStatic
    val targetingOptions
        get() = ServiceRegistry.targeting

    @JvmStatic
    fun initialize(
        context: Context,
        casId: String,
        enabledFormats: Int,
        testMode: Boolean,
        listener: InitializationListener?
    ): MediationManager {
        ServiceRegistry.contextService.application = context.applicationContext as Application
        ServiceRegistry.testMode = testMode
        val adapter = MainAdAdapter(context, casId)
        val manager = LoadingManager(adapter, enabledFormats)
        adapter.loadingManager = manager
        if (listener != null) adapter.initListeners = arrayListOf(listener)
        adapter.config.prepare(casId, null)?.buildAndInit()
        return manager
    }
}
