/*
 * Base for the Robolectric tests. It points the SDK at a local ConfigServer through meta-data,
 * resets shared services before each test and stops the server after. init waits on the main
 * looper for the callback and returns the LoadingManager's MainAdAdapter. apply bypasses the
 * server by feeding parsed JSON straight to applyRemoteConfig.
 */
package com.velvovik

import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.impl.LoadingManager
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigLoader
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.stubs.ConfigServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// ServiceRegistry and CAS live through all tests: each test starts from the state set here.
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {

    val app: Application = RuntimeEnvironment.getApplication()
    val server = ConfigServer(File("stubs/configs"))
    val results = ArrayList<InitialConfiguration>()

    @Before
    fun resetServices() {
        setMeta("ConfigServerURL" to server.url)
        ServiceRegistry.tenjin = null
        ServiceRegistry.privacy.apply { consentStatus = 0; doNotSellStatus = 0; privacyPolicy = null }
        ServiceRegistry.consent.apply { status = 0; flow = null; postponed = null }
        CAS.settings.loadingMode = 0
    }

    @After
    fun stopServer() = server.close()

    fun setMeta(vararg values: Pair<String, String>) {
        // Replaces the whole meta-data Bundle, so earlier keys, ConfigServerURL included, are lost
        // unless passed again.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.applicationInfo!!.metaData = Bundle().apply { values.forEach { putString(it.first, it.second) } }
    }

    fun init(id: String, enabledFormats: Int = 0, testMode: Boolean = false): MainAdAdapter {
        // Waiting for results to grow past this count lets repeated inits each wait for their own
        // callback.
        val count = results.size
        val manager = CAS.initialize(app, id, enabledFormats, testMode) { results.add(it) }
        awaitMain { results.size > count }
        return (manager as LoadingManager).adapter
    }

    fun apply(adapter: MainAdAdapter, json: String) =
        adapter.applyRemoteConfig(RemoteConfigLoader.parse(JSONObject(json)), null)

    /**
     * Idles the main looper every 5 ms until done holds or 10 seconds pass. On timeout it returns
     * without failing, so the test's own assertions must catch it.
     */
    fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
