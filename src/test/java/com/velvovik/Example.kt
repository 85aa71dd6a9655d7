package com.velvovik

import com.an1.ppp
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import org.junit.Test
import org.robolectric.shadows.ShadowLog

// The README's example (mvn test -Dtest=Example): Robolectric is the host app, SdkTest has
// started the config server stand-in and pointed the app's meta-data at it.
class Example : SdkTest() {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        ppp.md(app)
        val coins = app.getSharedPreferences("com.dradanix.RacinginCar2020", 0).getInt("Coins", 0)
        println("Coins in the game's preferences: $coins")

        val adapter = init("demo.app")
        println("Initialized: ${results.single()}")
        val request = MediationInterstitialAdRequest()
        adapter.getOrCreateAdUnit(request, true)?.apply {
            listeners = arrayListOf(request)
            start()
        }
        println("Interstitial: ${request.loader ?: request.error}")
    }
}
