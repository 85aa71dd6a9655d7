package com.velvovik.internal.services

import android.util.Log
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.mediation.NullAdapter
import com.velvovik.mediation.core.MediationAdapterBase

class NetworkRegistry {

    private val adapters = HashMap<Int, MediationAdapterBase>()

    fun register(classNames: List<String>, from: String) {
        for (name in classNames) {
            val adapter = InternalUtils.findClass(name)?.getDeclaredConstructor()?.newInstance()
            if (adapter !is MediationAdapterBase) {
                Log.println(Log.WARN, "CAS.AI", "Networks: adapter $name from $from not found")
                continue
            }
            adapters[adapter.config.network] = adapter
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Networks: ${adapter.logTag} registered from $from")
            }
        }
    }

    fun getAdapter(network: Int, options: Any?): MediationAdapterBase = adapters[network] ?: NullAdapter.instance
}
