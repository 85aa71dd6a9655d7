package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.velvovik.internal.InternalUtils

object ServiceRegistry {

    @JvmField
    val contextService = ContextService()

    @JvmField
    val consent = ConsentService()

    @JvmField
    val networks = NetworkRegistry()

    @JvmField
    val privacy = PrivacyService()

    @JvmField
    val targeting = TargetingService()

    @JvmField
    val statistics = StatisticsService()

    @JvmField
    val geo = GeoService()

    @JvmField
    val connectivity = ConnectivityService()

    @JvmField
    var tenjin: TenjinService? = null

    @JvmField
    var testMode = false

    fun isTestMode() = testMode

    fun isPostponed(task: Runnable): Boolean {
        val queue = consent.postponed ?: return false
        if (task !in queue) queue.add(task)
        return true
    }

    fun getParameter(name: String): String? {
        val application = contextService.application
        return application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(name)
    }

    fun obtainTenjin(): TenjinService? {
        if (tenjin == null) {
            tenjin = InternalUtils.findClass("com.tenjin.android.TenjinSDK")?.let { TenjinService(it) }
        }
        return tenjin
    }
}

class ContextService {

    lateinit var application: Application

    val context: Context
        get() = application
}

class ConnectivityService {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val context = ServiceRegistry.contextService.context
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
