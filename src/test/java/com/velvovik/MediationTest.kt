/*
 * Tests how MainAdAdapter registers mediated networks named by class under pendingSources,
 * initializes them early, and builds one AdFormatHandler per format. It also checks how units are
 * rebuilt or configs dropped when the config changes. Networks are then looked up by index through
 * ServiceRegistry.networks. Loading goes through load, which makes a fresh MediationAdUnitRequest
 * the unit's only listener before starting it.
 */
package com.velvovik

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.mediation.AdFormatHandler
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.NetworkConfig
import com.velvovik.internal.services.PrivacyService
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.TestNetworkAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MediationTest : SdkTest() {

    /**
     * Binds itself as network 9 and keeps whatever PrivacyService reaches onUserPrivacyChanged, so
     * a test can compare it with the registry's.
     */
    class PrivacyAwareNetwork : MediationAdapterBase() {
        var privacy: PrivacyService? = null

        init {
            config.bindAdapter(9, this)
        }

        override fun initAds(request: MediationInitAdRequest) = request.onSuccess()

        override fun onUserPrivacyChanged(privacy: PrivacyService) {
            this.privacy = privacy
        }
    }

    private fun network(index: Int) = ServiceRegistry.networks.getAdapter(index, null)

    /**
     * Replaces any earlier listeners, so the returned request's loader or error shows what start
     * chose.
     */
    private fun load(unit: AdFormatHandler): MediationAdUnitRequest {
        val request = MediationAdUnitRequest(unit.format)
        unit.listeners = arrayListOf(request)
        unit.start()
        return request
    }

    @Test
    fun pendingSourcesAreRegisteredOnceAndInitializedEarly() {
        val adapter = init("demo.app")
        assertTrue(network(0) is TestNetworkAdapter)
        assertTrue(network(0).isInitialized)
        // pendingSources is null after registration, so the same class list is not registered
        // again.
        assertNull(adapter.remoteConfig.pendingSources)
    }

    @Test
    fun earlyInitFollowsEarlyInitPriorityAndTestSuite() {
        val adapter = init("demo.app")
        // Re-applies a config listing TestNetworkAdapter with the given adConfigs, then reports
        // whether network 0 is initialized.
        fun initializedEarly(adConfigs: String): Boolean {
            apply(adapter, """{"pendingSources": ["${TestNetworkAdapter::class.java.name}"], "adConfigs": [$adConfigs]}""")
            return network(0).isInitialized
        }
        // Priority 3 alone inits early, but early_init 0 overrides it. An early_init 1 in the
        // second entry does not init early. Once OpenTestSuit is set, even an empty config inits
        // early.
        assertTrue(initializedEarly("""{"priority": 3}"""))
        assertFalse(initializedEarly("""{"priority": 3, "early_init": 0}"""))
        assertFalse(initializedEarly("""{}, {"early_init": 1}"""))
        setMeta("OpenTestSuit" to "admob")
        assertTrue(initializedEarly("{}"))
    }

    @Test
    fun networkNineIsToldOfPrivacy() {
        val adapter = init("demo.app")
        apply(adapter, """{"pendingSources": ["${PrivacyAwareNetwork::class.java.name}"]}""")
        assertSame(ServiceRegistry.privacy, (network(9) as PrivacyAwareNetwork).privacy)
    }

    @Test
    fun everyFormatLoadsFromTheConfiguredNetwork() {
        val adapter = init("demo.app")
        val units = listOf(
            adapter.loadAd(MediationBannerAdRequest()),
            adapter.loadAd(MediationInterstitialAdRequest()),
            adapter.loadAd(MediationRewardedAdRequest()),
            adapter.loadAd(MediationAppOpenAdRequest()),
            adapter.loadAd(MediationNativeAdRequest())
        ).map { it as AdFormatHandler }
        // values() order, banner, interstitial, rewarded, app open, native, matches the loadAd
        // calls above.
        assertEquals(AdFormat.values().toList(), units.map { it.format })
        for (unit in units) {
            assertTrue(load(unit).loader is TestNetworkAdapter.Loader)
        }
    }

    @Test
    fun loadFailsBeforeInitWithoutAListAndWithoutFill() {
        // idle.app is built directly and never initialized. Both loadAd calls return null: the
        // banner fails with NOT_INITIALIZED and app open with code 10.
        val idle = MainAdAdapter(app, "idle.app")
        val banner = MediationBannerAdRequest()
        assertNull(idle.loadAd(banner))
        assertSame(AdError.NOT_INITIALIZED, banner.error)
        val appOpen = MediationAppOpenAdRequest()
        assertNull(idle.loadAd(appOpen))
        assertEquals(10, appOpen.error!!.code)
        val adapter = init("demo.app")
        // The only entry is network 7, which nothing registered, so the banner gets NO_FILL.
        apply(adapter, """{"adWeights": [[{"network": 7, "identifier": "unknown"}]]}""")
        assertSame(AdError.NO_FILL, load(adapter.loadAd(MediationBannerAdRequest()) as AdFormatHandler).error)
    }

    @Test
    fun newConfigRebuildsUnitsAndDisabledConfigsLeaveTheirList() {
        val adapter = init("demo.app")
        val old = adapter.loadAd(MediationInterstitialAdRequest()) as AdFormatHandler
        val listener = load(old)
        // Flags and the listener must carry over to the unit the new config builds. Loader is
        // cleared so the test can see that unit load again.
        old.flags = 3
        listener.loader = null
        apply(adapter, """{"adWeights": [null, [{"network": 0, "identifier": "next"}]]}""")
        val unit = adapter.adUnits[AdFormat.INTERSTITIAL.value]!!
        assertSame(listener, unit.listeners!!.single())
        assertEquals(3, unit.flags)
        assertNotNull(listener.loader)
        // The replaced unit loses its listeners and has its request cancelled.
        assertNull(old.listeners)
        assertTrue(old.requests.single().isCancelled)
        // onConfigDisabled removes the disabled config from its format's list, here leaving it
        // empty.
        val disabled = NetworkConfig(0, "next")
        adapter.formatLists[AdFormat.INTERSTITIAL.value] = arrayListOf(disabled)
        adapter.onConfigDisabled(AdFormat.INTERSTITIAL, disabled)
        assertTrue(adapter.formatLists[AdFormat.INTERSTITIAL.value]!!.isEmpty())
    }

    @Test
    fun autoloadFollowsLoadingModeAndEnabledFormats() {
        // enabledFormats 2 autoloads interstitial but makes no rewarded unit, while 4 does make
        // one. Under loadingMode 5, even 6 makes no interstitial unit.
        val adapter = init("demo.app", enabledFormats = 2)
        assertNotNull(adapter.adUnits[AdFormat.INTERSTITIAL.value]!!.listeners!!.single().loader)
        assertNull(adapter.adUnits[AdFormat.REWARDED.value])
        assertNotNull(init("demo.app", enabledFormats = 4).adUnits[AdFormat.REWARDED.value])
        CAS.settings.loadingMode = 5
        assertNull(init("demo.app", enabledFormats = 6).adUnits[AdFormat.INTERSTITIAL.value])
    }
}
