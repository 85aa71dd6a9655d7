/*
 * Tests how remote config changes the settings, targeting, statistics, geo and privacy services.
 * init demo.app sets first values from the served JSON. Then apply feeds further JSON to see which
 * fields override, which are ignored and which keep earlier values.
 */
package com.velvovik

import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.telephony.TelephonyManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.services.GeoService
import com.velvovik.internal.services.ServiceRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

class RemoteSettingsTest : SdkTest() {

    /**
     * Robolectric shadow that answers every reverse geocode with one German address, so a set
     * location resolves to DE.
     */
    @Implements(Geocoder::class)
    class GermanGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) =
            listOf(Address(Locale.ROOT).apply { countryCode = "DE" })
    }

    @Test
    fun trialAdFreeIntervalIsAppliedUnlessUnset() {
        val settings = CAS.settings as AdsSettingsImpl
        val adapter = init("demo.app")
        assertEquals(30, settings.trialAdFreeInterval)
        // An explicit 0 is applied, but a config without the key keeps a locally set 7.
        apply(adapter, """{"trialAdFreeInterval": 0}""")
        assertEquals(0, settings.trialAdFreeInterval)
        settings.trialAdFreeInterval = 7
        apply(adapter, "{}")
        assertEquals(7, settings.trialAdFreeInterval)
    }

    @Test
    fun targetingTakesAddressesAndAddsToHeldSets() {
        // Interests already holds music and keywords is null. This shows the config adds to an
        // existing set and fills a missing one.
        val targeting = ServiceRegistry.targeting.apply { interests = hashSetOf("music"); keywords = null }
        val adapter = init("demo.app")
        assertEquals("fd00::5", targeting.ipv6)
        assertEquals(listOf("Bavaria", "Munich", "Europe/Berlin"), listOf(targeting.region, targeting.city, targeting.timeZone))
        assertEquals(setOf("music", "racing"), targeting.interests)
        assertEquals(setOf("cars"), targeting.keywords)
        assertTrue(targeting.contentUrls!!.contains("https://example.com/cars"))
        assertNull(adapter.remoteConfig.interests)
        apply(adapter, """{"ipAddress": "198.51.100.7"}""")
        assertEquals("198.51.100.7", targeting.ipv4)
        // Even with both addresses cleared and no ipAddress given, apply fills at least one.
        targeting.ipv4 = null
        targeting.ipv6 = null
        apply(adapter, "{}")
        assertTrue(targeting.ipv4 != null || targeting.ipv6 != null)
    }

    @Test
    fun statisticsModeIsTakenOnlyOnceAndPercentOnlyInRange() {
        val statistics = ServiceRegistry.statistics
        // A preset mode 4 gives way to the served 1 and rate 0.75. A later mode 2 is ignored, and
        // percent 101 is out of range, so the rate stays.
        statistics.mode = 4
        val adapter = init("demo.app")
        assertEquals(1, statistics.mode)
        assertEquals(0.75f, statistics.samplingRate)
        apply(adapter, """{"statisticsMode": 2, "statisticsPercent": 101}""")
        assertEquals(1, statistics.mode)
        assertEquals(0.75f, statistics.samplingRate)
        statistics.mode = 4
        init("demo", testMode = true)
        assertEquals(8, statistics.mode)
    }

    @Test
    @Config(shadows = [GermanGeocoder::class])
    fun geoCountryAndIso3FollowTheirFallbacksAndAreSaved() {
        val geo = ServiceRegistry.geo
        geo.prepare(app)
        // With country fields cleared, the SIM's fr gives FR from source 1 with ISO3 FRA.
        geo.apply { countryCode = null; countrySource = 0; iso3Country = null }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("fr")
        setMeta()
        val adapter = init("demo.app")
        fun assertGeo(code: String, source: Int, iso3: String?) {
            assertEquals(listOf(code, source, iso3), listOf(geo.countryCode, geo.countrySource, geo.iso3Country))
        }
        assertGeo("FR", 1, "FRA")
        // A config source wins as source 2. Once a location is set, the geocoder's DE wins as
        // source 1 instead.
        apply(adapter, """{"source": "US"}""")
        assertGeo("US", 2, "USA")
        CAS.targetingOptions.location = Location("gps")
        apply(adapter, """{"source": "US"}""")
        assertGeo("DE", 1, "DEU")
        CAS.targetingOptions.location = null
        // countryIso3 is taken as given, and an unchanged source keeps ZZZ. The values are saved,
        // so a newly prepared GeoService reads them back.
        apply(adapter, """{"source": "ZZ", "countryIso3": "ZZZ"}""")
        assertGeo("ZZ", 2, "ZZZ")
        apply(adapter, """{"source": "ZZ"}""")
        assertGeo("ZZ", 2, "ZZZ")
        val nextRun = GeoService().apply { prepare(app) }
        assertEquals(listOf("ZZ", 2, "ZZZ"), listOf(nextRun.countryCode, nextRun.countrySource, nextRun.iso3Country))
        // With ISO3 cleared and no countryIso3, the ISO3 comes from the device locale.
        geo.iso3Country = null
        apply(adapter, """{"source": "ZZ"}""")
        assertEquals(app.resources.configuration.locale.isO3Country, geo.iso3Country)
    }

    @Test
    fun privacyFlagsChangeConsentOnlyWhileUnset() {
        val privacy = ServiceRegistry.privacy
        val adapter = init("demo.app")
        // The served config sets ccpa and both statuses to 2. privacyFlags 15 changes them only
        // after they are reset to 0, and then both become 1.
        assertEquals("ccpa", privacy.privacyPolicy)
        assertEquals(listOf(2, 2), listOf(privacy.consentStatus, privacy.doNotSellStatus))
        apply(adapter, """{"privacyFlags": 15}""")
        assertEquals(listOf(2, 2), listOf(privacy.consentStatus, privacy.doNotSellStatus))
        privacy.consentStatus = 0
        privacy.doNotSellStatus = 0
        apply(adapter, """{"privacyFlags": 15}""")
        assertEquals(listOf(1, 1), listOf(privacy.consentStatus, privacy.doNotSellStatus))
    }
}
