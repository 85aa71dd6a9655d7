package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences

class GeoService {

    @JvmField
    var countryCode: String? = null

    @JvmField
    var countrySource = 0

    private var prefs: SharedPreferences? = null

    var iso3Country: String? = null
        set(value) {
            field = value
            prefs?.edit()
                ?.putString("countryCode", countryCode)
                ?.putInt("countrySource", countrySource)
                ?.putString("iso3Country", value)
                ?.apply()
        }

    fun prepare(context: Context) {
        val prefs = context.getSharedPreferences("com.velvovik.geo", Context.MODE_PRIVATE)
        countryCode = prefs.getString("countryCode", countryCode)
        countrySource = prefs.getInt("countrySource", countrySource)
        iso3Country = prefs.getString("iso3Country", iso3Country)
        this.prefs = prefs
    }
}
