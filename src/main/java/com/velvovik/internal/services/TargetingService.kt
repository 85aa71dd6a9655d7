package com.velvovik.internal.services

import android.location.Location
import android.util.Log
import com.cleversolutions.ads.android.CAS
import java.net.Inet6Address
import java.net.NetworkInterface

class TargetingService {

    @JvmField
    var ipv4: String? = null

    @JvmField
    var ipv6: String? = null

    @JvmField
    var region: String? = null

    @JvmField
    var city: String? = null

    @JvmField
    var timeZone: String? = null

    @JvmField
    var interests: MutableSet<String>? = null

    @JvmField
    var keywords: MutableSet<String>? = null

    @JvmField
    var contentUrls: MutableSet<String>? = null

    @JvmField
    var location: Location? = null

    fun update() {
        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "Targeting: ip $ipv4 $ipv6, $region, $city, $timeZone, interests $interests," +
                        " keywords $keywords, content $contentUrls"
            )
        }
    }

    fun resolveIpAddress() {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            for (address in networkInterface.inetAddresses) {
                if (address.isLoopbackAddress) continue
                if (address is Inet6Address) ipv6 = address.hostAddress else ipv4 = address.hostAddress
                return
            }
        }
    }
}
