/*
 * Checks how SDK initialization drives outside integrations: opening the test suite, the Tenjin
 * stub's consent calls, and a consent flow that can hold back or end initialization. Each test
 * runs an init, then reads what the stubs recorded or what the init callback put in results.
 */
package com.velvovik

import android.os.Looper
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.testsuite.TestSuiteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class IntegrationsTest : SdkTest() {

    @Test
    fun casTestSuiteOpensTwoSecondsAfterInit() {
        // OpenTestSuit cas in meta-data asks for the suite. ConfigServerURL is passed again
        // because setMeta replaces the whole Bundle.
        setMeta("ConfigServerURL" to server.url, "OpenTestSuit" to "cas")
        init("demo.app")
        // No activity starts at init. TestSuiteActivity, carrying the id as casId, starts only
        // after the main looper runs two seconds of delayed work.
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(TestSuiteActivity::class.java.name, intent.component!!.className)
        assertEquals("demo.app", intent.getStringExtra("casId"))
    }

    @Test
    fun tenjinGetsConsentCacheSettingAndConnect() {
        init("demo.app")
        init("demo.app")
        assertEquals("demo-key", TenjinSDK.instance!!.apiKey)
        assertEquals(listOf("optIn", "setCacheEventSetting false", "connect"), TenjinSDK.instance!!.calls)
    }

    @Test
    fun tenjinConsentFollowsPrivacyAndOptOutList() {
        init("demo.app")
        val adapter = init("demo.app")
        val privacy = ServiceRegistry.privacy
        // Sets the policy and consent status, replaces the main config with params, then reruns
        // the Tenjin adapter. first() of the result is the consent call.
        fun calls(policy: String?, consent: Int, vararg params: Pair<String, String>): List<String> {
            privacy.privacyPolicy = policy
            privacy.consentStatus = consent
            adapter.config.setMainConfig(mapOf(*params))
            adapter.run()
            return TenjinSDK.instance!!.calls
        }
        // The traced cases are as follows. Coppa with status 1 opts out advertising_id only, and
        // gdpr with status 0 opts in. Gdpr with status 2 follows tenjin_opt_out_list: all gives
        // optOut, and a list gives optOutParams.
        assertEquals("optOutParams advertising_id", calls("coppa", 1).first())
        assertEquals("optIn", calls("gdpr", 0).first())
        assertEquals("optOut", calls("gdpr", 2, "tenjin_opt_out_list" to "all").first())
        assertEquals("optOutParams idfa,ip", calls("gdpr", 2, "tenjin_opt_out_list" to "idfa,ip").first())
        // With tenjin_set_consent false, no consent call is made at all.
        assertEquals(
            listOf("setCacheEventSetting true", "connect"),
            calls("coppa", 1, "tenjin_set_consent" to "false")
        )
    }

    @Test
    fun consentFlowPostponesInitUntilItReportsItsStatus() {
        val dismissed = ArrayList<Int>()
        val consent = ServiceRegistry.consent
        consent.flow = ConsentFlow { dismissed.add(it) }
        CAS.initialize(app, "demo.app", 0, false) { results.add(it) }
        // Init waits while the flow is open. Postponed is set, and no result arrives until
        // notifyStatus hands status 3 to the flow's dismissListener.
        awaitMain { consent.postponed != null }
        assertTrue(results.isEmpty())
        consent.notifyStatus(3, consent.flow?.dismissListener)
        awaitMain { results.isNotEmpty() }
        assertEquals(listOf(3), dismissed)
        val result = results.single()
        assertEquals(listOf(null, 3, true), listOf(result.error, result.status, result.consentRequired))
    }

    @Test
    fun initErrorDismissesTheConsentFlowWithStatus11() {
        val dismissed = ArrayList<Int>()
        ServiceRegistry.consent.flow = ConsentFlow { dismissed.add(it) }
        // unknown.app has no JSON on the config server, so init reports Not registered ID with
        // status 11 and dismisses the flow with 11.
        init("unknown.app")
        assertEquals(listOf(11), dismissed)
        val result = results.single()
        assertEquals(listOf("Not registered ID", 11), listOf(result.error, result.status))
        assertFalse(result.consentRequired)
    }
}
