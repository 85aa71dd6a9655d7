package com.velvovik

import android.content.Context
import android.net.ConnectivityManager
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.impl.LoadingManager
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.ConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class InitializationTest : SdkTest() {

    private fun retry(adapter: MainAdAdapter) {
        val failures = adapter.connectionFailures
        adapter.config.prepare(adapter.casId, null)!!.buildAndInit()
        awaitMain { adapter.connectionFailures > failures }
    }

    @Test
    fun registeredIdAppliesTheServerConfigAndCachesIt() {
        val adapter = init("demo.app")
        val result = results.single()
        assertNull(result.error)
        assertSame(adapter.loadingManager, result.manager)
        assertEquals("US", result.source)
        server.close()
        val cached = MainAdAdapter(app, "demo.app")
        assertEquals(true, cached.remoteConfig.isReady)
        init("demo.app")
        assertNull(results[1].error)
    }

    @Test
    fun unregisteredIdIsReported() {
        init("unknown.app")
        assertEquals("Not registered ID", results.single().error)
    }

    @Test
    fun unreachableServerFailsTwiceThenContinuesOnlyWithKnownNetworks() {
        server.close()
        val empty = init("demo.app")
        assertEquals("Connection failed", results.single().error)
        retry(empty)
        assertSame(AdError.NO_CONNECTION, empty.config.error)
        retry(empty)
        assertEquals(0, empty.config.error!!.code)
        val known = init("bundled.app")
        retry(known)
        retry(known)
        assertNull(results.last().error)
    }

    @Test
    fun withoutServerUrlTheLocalConfigAppliesAndOfflineFails() {
        setMeta()
        init("demo.app")
        assertNull(results.last().error)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        init("demo.app")
        assertEquals("Connection failed", results.last().error)
        setMeta("ConfigServerURL" to server.url)
        val badInternet = init("demo.app")
        assertEquals("Connection failed", results.last().error)
        assertSame(AdError.NO_CONNECTION, badInternet.config.error)
    }

    @Test
    fun testModeIdWithoutDotSkipsTheServerAndUsesTheDebugConfig() {
        val adapter = init("demo", testMode = true)
        assertNull(results.single().error)
        assertEquals(0, adapter.remoteConfig.adWeights[AdFormat.NATIVE.value]!!.single().network)
    }

    @Test
    fun bundledDefaultConfigIsTakenInTheConstructorAfterTheDebugOne() {
        ServiceRegistry.testMode = true
        val adapter = MainAdAdapter(app, "bundled.app")
        assertEquals(listOf("demo", "banner"), adapter.remoteConfig.adWeights[AdFormat.BANNER.value]!!.map { it.identifier })
        assertEquals("all", adapter.config.getStrParameter("tenjin_opt_out_list"))
        assertEquals("bundled-key", ServiceRegistry.tenjin!!.apiKey)
    }

    @Test
    fun listenersOutliveAThrowingListenerAndAnError() {
        server.close()
        val heard = ArrayList<String?>()
        val manager = CAS.initialize(app, "demo.app", 0, false) { throw IllegalStateException("listener") }
        val adapter = (manager as LoadingManager).adapter
        adapter.initListeners!!.add { heard.add(it.error) }
        awaitMain { heard.isNotEmpty() }
        assertEquals(listOf("Connection failed"), heard)
        ConfigServer(File("stubs/configs")).use {
            setMeta("ConfigServerURL" to it.url)
            adapter.config.prepare(adapter.casId, null)!!.buildAndInit()
            awaitMain { heard.size == 2 }
        }
        assertNull(heard[1])
        assertNull(adapter.initListeners)
    }
}
