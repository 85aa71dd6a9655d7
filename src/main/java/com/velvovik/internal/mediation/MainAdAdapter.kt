/*
 * Acts as the main mediation adapter. It loads a remote configuration, applies it to targeting,
 * statistics, geo and privacy state, and then hands out one ad unit handler per ad format. The
 * constructor seeds the configuration from cache or defaults. initAds either reuses that seed or
 * sends a server request. applyRemoteConfig resolves error messages and shared state, then calls
 * run, which starts network adapters, rebuilds ad units and reports success. setInitError records
 * the outcome and posts notifyInitListeners to the main thread. The lock guards formatLists, and
 * lastError both suppresses duplicate reports and changes how the next request body is built.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.location.Geocoder
import android.telephony.TelephonyManager
import android.util.Log
import com.velvovik.internal.ErrorFormatter
import com.velvovik.internal.InternalLogger
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.DefaultMediationManager
import com.velvovik.internal.impl.LoadingManager
import com.velvovik.internal.integration.CasMainBridge
import com.velvovik.internal.services.ListenerRegistry
import com.velvovik.internal.services.RemoteConfigRequest
import com.velvovik.internal.services.ServiceRegistry
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.util.Locale
import kotlin.reflect.KClass

/**
 * Also a Runnable: run is the final step that completes initialization, and applyRemoteConfig
 * calls it directly once state is applied.
 */
class MainAdAdapter(
    context: Context,
    casId: String
) : MediationAdapterBase(),
    Runnable {

    /**
     * Counts "Connection failed" results in applyRemoteConfig; the counter is never reset here, so
     * from the third failure onward a cached configuration may be used instead of failing.
     */
    @JvmField
    var connectionFailures = 0

    /**
     * Listeners notified on the main thread by notifyInitListeners; the list is dropped only after
     * a notification without error, so failed attempts keep it for later retries.
     */
    @JvmField
    var initListeners: ArrayList<InitializationListener>? = null

    /**
     * When null, notifyInitListeners substitutes a DefaultMediationManager, and run skips the test
     * suite bridge and autoload setup.
     */
    @JvmField
    var loadingManager: LoadingManager? = null

    /**
     * Last init error message. setInitError uses it to skip repeated identical messages; initAds
     * uses its non-null value to choose the argument-less request body; run clears it and resets
     * the load timeout.
     */
    @JvmField
    var lastError: String? = null

    /**
     * Indexed by AdFormat.value; any format value of 7 or more is rejected in getOrCreateAdUnit.
     * Slots stay null until first requested, and run replaces the whole array.
     */
    @JvmField
    var adUnits = arrayOfNulls<AdFormatHandler>(7)

    @JvmField
    val configEntries = arrayOfNulls<ConfigEntry>(7)

    /**
     * Per-format network lists, guarded by lock; run nulls every slot on each completion and
     * onConfigDisabled removes single entries.
     */
    @JvmField
    val formatLists = arrayOfNulls<ArrayList<NetworkConfig>>(7)

    @JvmField
    val lock = Any()

    @JvmField
    val listenerRegistry = ListenerRegistry()

    /**
     * Starts from cached or default data in init and is replaced or merged in applyRemoteConfig;
     * it is never null.
     */
    @JvmField
    var remoteConfig: RemoteConfig

    /**
     * Reads the id held by config rather than the constructor argument, which init passes to
     * config.applyCasId unnormalized.
     */
    val casId: String
        get() = config.id

    init {
        // The normalized id is used only to look up the cached or default configuration files.
        val internalId = InternalUtils.normalizeCasId(casId)
        val appContext = context.applicationContext ?: context
        // Fallback order: cached config, then bundled default, then an empty RemoteConfig, so
        // remoteConfig always has a value.
        remoteConfig = RemoteConfigLoader.loadCached(appContext, internalId)
            ?: RemoteConfigLoader.loadDefault(appContext, internalId)
            ?: RemoteConfig()
        if (ServiceRegistry.isTestMode()) {
            // In test mode the debug configuration is the base and the loaded one is merged into
            // it, so debug values take precedence where merge keeps the receiver's data.
            val merged = RemoteConfigLoader.createDebug()
            merged.merge(remoteConfig)
            remoteConfig = merged
        }

        config.applyCasId(casId)
        config.label = "Main"
        config.bindAdapter(33, this)
        listenerRegistry.register(this)
        val json = remoteConfig.jsonConfig
        if (json != null) {
            val mainConfig = json.optJSONObject("mainConfig")
            // A missing "mainConfig" object explicitly passes null, which clears any earlier main
            // parameters.
            config.setMainConfig(if (mainConfig != null) InternalUtils.toParams(mainConfig) else null)
            val tenjinApiKey = json.opt("tenjin_api_key")?.toString()
            if (tenjinApiKey != null) {
                ServiceRegistry.obtainTenjin()?.applyApiKey(tenjinApiKey)
            }
            // The raw JSON is consumed once; clearing it prevents a later construction path from
            // reapplying the same keys.
            remoteConfig.jsonConfig = null
        }
    }

    override fun initAds(request: MediationInitAdRequest) {
        // Logs an error when the runtime simple name of this class no longer matches its source
        // name, which the message ties to omitted proguard rules. Initialization continues
        // regardless.
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Failed to find some required classes." +
                        " Please ensure proguard rules have not been omitted from the build."
            )
        }
        try {
            // A probe only: with the platform org.json this call succeeds, so a throw signals a
            // replaced JSONObject implementation. It is logged and initialization goes on.
            JSONObject.wrap(JSONObject.NULL)
        } catch (e: Throwable) {
            val error = ErrorFormatter.format(e, StringBuilder(": "))
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Detected non-Android core JSON library." +
                        " Please double-check that none of your third party libraries include" +
                        " custom implementation of org.json.JSONObject." + error
            )
        }

        // A test request whose id has no '.' skips the server and applies the current
        // configuration at once.
        if (request.isTestRequest && !config.id.contains('.')) {
            applyRemoteConfig(null, null)
            return
        }
        // isReady is set by run, so a configuration already completed once is reused without a new
        // request.
        if (remoteConfig.isReady) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Remote configuration applied from cache")
            }
            applyRemoteConfig(null, null)
            return
        }

        val application = ServiceRegistry.contextService.application
        try {
            val configRequest = RemoteConfigRequest(application, this)
            // After a recorded error the argument-less build is used directly; otherwise the
            // application-aware build is tried first and falls back to it on any throwable.
            if (lastError == null) {
                try {
                    configRequest.build(application)
                } catch (e: Throwable) {
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "$logTag: Failed to create request body: " + Log.getStackTraceString(e)
                    )
                    configRequest.build()
                }
            } else configRequest.build()

            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Update Remote configuration")
            }
            // No result is handled here; this method returns after sending.
            configRequest.send()
        } catch (e: Throwable) {
            // If building or sending the request throws, the current configuration is applied
            // immediately so initialization still completes or reports an error.
            val error = ErrorFormatter.format(e, StringBuilder(": "))
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Failed to create server request$error")
            applyRemoteConfig(null, null)
        }
    }

    /**
     * Removes one network entry from the format's list under lock; a null list for that format is
     * ignored. The warning is logged in every case.
     */
    fun onConfigDisabled(format: AdFormat, data: NetworkConfig) {
        synchronized(lock) {
            formatLists[format.value]?.remove(data)
        }
        Log.println(Log.WARN, "CAS.AI", "$logTag: ${data.identifier} configuration disabled as invalid")
    }

    override fun getNetworkClass(): KClass<CAS> = CAS::class

    override fun getAdapterVersion(): String = "4.0.0-beta9"

    override fun getSDKVersion(): String = "4.0.0-beta9"

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return getOrCreateAdUnit(request, true)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return getOrCreateAdUnit(request, true)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return getOrCreateAdUnit(request, true)
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return getOrCreateAdUnit(request, false)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return getOrCreateAdUnit(request, true)
    }

    /**
     * Shared by all loadAd overloads; only app-open requests pass initCheck false and may create a
     * unit before initialization finishes. Failures are reported through request.onFailure and
     * null is returned.
     */
    fun getOrCreateAdUnit(
        request: MediationAdUnitRequest,
        initCheck: Boolean
    ): AdFormatHandler? {
        val format = request.format.value
        // Precedence is (initCheck && !isInitialized) || size check; an out-of-range format fails
        // even when initCheck is false. The error prefers config.error over NOT_INITIALIZED.
        if (initCheck && !isInitialized || adUnits.size <= format) {
            val error = config.error ?: AdError.NOT_INITIALIZED
            request.onFailure(error)
            return null
        }

        var adUnit = adUnits[format]
        if (adUnit == null) {
            // The handler is built from the current remote configuration and that format's
            // weights, and cached in its slot.
            adUnit = AdUnitFactory.create(
                request.format,
                config.id,
                remoteConfig,
                remoteConfig.adWeights[format]
            )

            adUnits[format] = adUnit
        }
        // A null factory result is not cached, so the next request for the format calls the
        // factory again. The method still returns null after reporting error code 10.
        if (adUnit == null) {
            request.onFailure(
                AdError(
                    10,
                    "CAS Id '${config.id}' has no configuration for the" +
                            " ${request.format.label} Ad format. Please contact our manager."
                )
            )
        }
        return adUnit
    }

    override fun run() {
        // A postponed adapter returns without marking the configuration ready; a later call to run
        // must repeat the whole sequence.
        if (ServiceRegistry.isPostponed(this)) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: postponed")
            }
            return
        }
        // Consent handling may itself postpone this adapter, in which case completion stops here
        // as well.
        if (ServiceRegistry.consent.handleRemoteConfig(remoteConfig) && ServiceRegistry.isPostponed(this)) {
            return
        }

        if (ServiceRegistry.isTestMode()) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: complete (4.0.0-beta9) in TEST AD MODE '${config.id}'" +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                        "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.println(
                Log.INFO, "CAS.AI",
                "$logTag: complete (4.0.0-beta9) for '${config.id}' from ${remoteConfig.source}"
            )
        }

        // Every per-format network list is dropped so it can be rebuilt from the new
        // configuration.
        synchronized(lock) {
            for (i in formatLists.indices) {
                formatLists[i] = null
            }
        }

        // Marks the configuration as completed, which lets initAds skip the server request on a
        // later call.
        remoteConfig.isReady = true
        val pendingSources = remoteConfig.pendingSources
        if (pendingSources != null) {
            // Pending sources are cleared before registration so they are registered only once per
            // configuration.
            remoteConfig.pendingSources = null
            ServiceRegistry.networks.register(pendingSources.toList(), "Remote config")
        }
        val adConfigs = remoteConfig.adConfigs
        var index = 0
        // Each non-null entry's position in adConfigs is passed as a network index, subject to
        // that adapter's early_init setting; index 3 is then tried the same way.
        for (json in adConfigs) {
            if (json != null)
                initAdapter(index, false)
            index++
        }
        initAdapter(3, false)
        // The adapter at index 9 is always given the current privacy state, whether or not it was
        // initialized above.
        ServiceRegistry.networks.getAdapter(9, null).onUserPrivacyChanged(ServiceRegistry.privacy)

        when (val testSuite = ServiceRegistry.getParameter("OpenTestSuit")) {
            "cas" -> {
                val manager = loadingManager
                if (manager != null) {
                    val bridge = CasMainBridge(manager)
                    if (bridge.testSuite != null)
                        // The bridge is posted to the main handler with a 2000 ms delay, and only
                        // when it exposes a test suite.
                        CASHandler.main(2000, bridge)
                }
            }

            "admob", "max", "is" -> {
                // Network index of the test suite: 0 AdMob, 5 MAX, 14 IronSource
                val network = when (testSuite) {
                    "admob" -> 0
                    "max" -> 5
                    else -> 14
                }
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "$logTag: " + NetworkIndex.getName(network) + " Begin early init for Test Suit"
                    )
                }
                // force is true, so the chosen network starts even when its early_init parameter
                // is not 1.
                initAdapter(network, true)
            }
        }

        // Existing units are rebuilt against the new configuration. Listeners and flags move to
        // the replacement, which is started, and pending requests on the old unit are cancelled.
        val oldUnits = adUnits
        val newUnits = arrayOfNulls<AdFormatHandler>(oldUnits.size)
        for (unitIndex in oldUnits.indices) {
            val old = oldUnits[unitIndex]
            newUnits[unitIndex] = if (old != null) {
                AdUnitFactory.create(
                    old.format,
                    config.id,
                    remoteConfig,
                    remoteConfig.adWeights[old.format.value]
                )?.also {
                    it.listeners = old.listeners
                    it.flags = old.flags
                    it.start()
                }.also {
                    old.listeners = null
                    old.requests.forEach { request ->
                        request.cancel()
                    }
                }
            } else null
        }
        adUnits = newUnits

        for (network in remoteConfig.networks) {
            // Cached adapter references are cleared so networks resolve adapters again under the
            // new configuration.
            network.cachedAdapter = null
        }

        if (lastError != null) {
            lastError = null
            // Only after a recovered error is the load timeout set to 60000.
            config.loadTimeout = 60000
        }

        val tenjin = ServiceRegistry.tenjin
        if (tenjin != null) {
            val instance = tenjin.obtainInstance()
            if (tenjin.apiKey != null && instance != null) {
                // The SDK is reached by reflection, so the whole block is skipped when the class
                // is absent. Consent and cache failures are logged separately, and connect still
                // runs.
                val tenjinClass = InternalUtils.findClass("com.tenjin.android.TenjinSDK")
                if (tenjinClass != null) {
                    try {
                        if (config.getBooleanParameter("tenjin_set_consent") != false) {
                            val privacy = ServiceRegistry.privacy
                            // Decision order: COPPA applies → opt out of advertising_id only; GDPR
                            // consent granted or unknown → optIn; otherwise the
                            // "tenjin_opt_out_list" parameter decides. A missing value or "none"
                            // opts in, "all" opts out entirely, and any other comma list such as
                            // "imei,ip" opts out of those items.
                            if (privacy.isAppliesCOPPA("") == true) {
                                val params = arrayOf("advertising_id")
                                tenjinClass.getMethod("optOutParams", Array<String>::class.java)
                                    .invoke(tenjin.client, params)
                            } else if (privacy.hasConsentGDPR("") != false) {
                                tenjinClass.getMethod("optIn").invoke(instance)
                            } else {
                                val optOutList = config.getStrParameter("tenjin_opt_out_list")
                                if (optOutList != null && optOutList != "none") {
                                    if (optOutList == "all") {
                                        tenjinClass.getMethod("optOut").invoke(instance)
                                    } else {
                                        val params = optOutList.split(',')
                                        tenjinClass.getMethod("optOutParams", Array<String>::class.java)
                                            .invoke(tenjin.client, params.toTypedArray())
                                    }
                                } else {
                                    tenjinClass.getMethod("optIn").invoke(instance)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        InternalLogger.log(
                            "Tenjin Service: Failed to set User consent",
                            ErrorFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    try {
                        // Event caching defaults to true when the parameter is absent.
                        val cacheEvents = config.getBooleanParameter("tenjin_cache") ?: true
                        tenjinClass.getMethod("setCacheEventSetting", Boolean::class.javaObjectType)
                            .invoke(instance, cacheEvents)
                    } catch (e: Throwable) {
                        InternalLogger.log(
                            "Tenjin Service: Failed to setCacheEventSetting",
                            ErrorFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                        )
                    }
                    tenjin.connect()
                }
            }
        }

        // Success is reported before autoload and listener notification, so the init request
        // completes even if a later step changes state.
        initRequest.onSuccess()

        loadingManager?.apply {
            // Loading mode 5 disables autoload
            val autoload = CAS.settings.loadingMode != 5
            // enabledFormats is a bit mask: bit 2 enables interstitial autoload and bit 4
            // rewarded. For example, mask 6 with loading mode 1 enables both, and loading mode 5
            // disables both whatever the mask.
            interstitialAgent.setAutoloadEnabled(autoload && (enabledFormats and 2) == 2)
            rewardedAgent.setAutoloadEnabled(autoload && (enabledFormats and 4) == 4)
        }
        // Passing nulls clears lastError and notifies init listeners with no error, which also
        // lets them be discarded.
        setInitError(null, null)
    }

    /**
     * Starts one network adapter by index. Placeholder adapters are ignored, and nothing starts
     * unless remote settings exist after applying the configuration. Without force, the early_init
     * parameter must equal 1; its default is 1 for priority 3 and 0 otherwise.
     */
    fun initAdapter(index: Int, force: Boolean) {
        val adapter = ServiceRegistry.networks.getAdapter(index, null)
        if (adapter === NullAdapter.instance) return
        adapter.config.applyRemoteConfig(remoteConfig, null)
        if (adapter.config.remoteSettings != null) {
            if (!force) {
                val adapterConfig = adapter.config
                if (adapterConfig.getIntParameter("early_init", if (adapterConfig.priority == 3) 1 else 0) != 1) {
                    return
                }
            }
            adapter.config.prepare(config.id, null)?.buildAndInit()
        }
    }

    fun applyRemoteConfig(data: RemoteConfig?, errorMessage: String?) {
        // Known messages either fail immediately or fall through to apply the existing
        // configuration. "Server error" falls through when networks are known, as does "Connection
        // failed" from the third failure with networks known. Unknown messages fail with code 10.
        if (errorMessage != null) {
            when (errorMessage) {
                "Not registered ID" -> {
                    Log.println(
                        Log.ERROR, "CAS.AI",
                        "$logTag: CAS ID is not registered in system: ${config.id}"
                    )
                    setInitError(AdError(10, errorMessage), errorMessage)
                    return
                }

                "Server error" -> {
                    if (remoteConfig.networks.isEmpty()) {
                        setInitError(AdError(0, errorMessage), errorMessage)
                        return
                    }
                }

                "Bad internet" -> {
                    // Reported with the "Connection failed" message text, not "Bad internet".
                    setInitError(AdError.NO_CONNECTION, "Connection failed")
                    return
                }

                "Connection failed" -> {
                    if (++connectionFailures < 3) {
                        setInitError(AdError.NO_CONNECTION, errorMessage)
                        return
                    }
                    if (remoteConfig.networks.isEmpty()) {
                        setInitError(AdError(0, errorMessage), errorMessage)
                        return
                    }
                }

                else -> {
                    setInitError(AdError(10, errorMessage), errorMessage)
                    return
                }
            }
        }
        if (data != null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply new remote configuration")
            }
            // In test mode new data is merged into the existing configuration so debug values
            // stay; otherwise it replaces it entirely.
            if (ServiceRegistry.isTestMode()) remoteConfig.merge(data)
            else remoteConfig = data
        } else if (!ServiceRegistry.connectivity.isConnected()) {
            setInitError(AdError.NO_CONNECTION, "Connection failed")
            return
        }

        val settings = CAS.settings as AdsSettingsImpl
        val trialAdFreeInterval = remoteConfig.trialAdFreeInterval
        // Values of -1 or less leave the setting unchanged; zero is applied.
        if (trialAdFreeInterval > -1) {
            settings.trialAdFreeInterval = trialAdFreeInterval
            if (settings.debugMode) {
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "AdsSettings: [Remote Settings] Trial Ad Free interval changed to " +
                            "$trialAdFreeInterval sec"
                )
            }
        }

        val targeting = ServiceRegistry.targeting
        val ipAddress = remoteConfig.ipAddress
        if (ipAddress != null) {
            // IPv6 addresses contain ':'
            if (ipAddress.contains(':')) {
                targeting.ipv6 = ipAddress
            } else {
                targeting.ipv4 = ipAddress
            }
        }
        val region = remoteConfig.region
        if (region != null) {
            targeting.region = region
        }
        val city = remoteConfig.city
        if (city != null) {
            targeting.city = city
        }
        val timeZone = remoteConfig.timeZone
        if (timeZone != null) {
            targeting.timeZone = timeZone
        }
        val interests = remoteConfig.interests
        if (interests != null) {
            // Interests, keywords and content URLs are moved into targeting once and cleared from
            // the configuration, so reapplying it does not re-add them; existing targeting values
            // are kept and extended.
            remoteConfig.interests = null
            if (targeting.interests == null) {
                targeting.interests = HashSet()
            }
            targeting.interests?.addAll(interests)
        }
        val keywords = remoteConfig.keywords
        if (keywords != null) {
            remoteConfig.keywords = null
            if (targeting.keywords == null) {
                targeting.keywords = HashSet()
            }
            targeting.keywords?.addAll(keywords)
        }
        val contentUrls = remoteConfig.contentUrls
        if (contentUrls != null) {
            remoteConfig.contentUrls = null
            if (targeting.contentUrls == null) {
                targeting.contentUrls = HashSet()
            }
            targeting.contentUrls?.addAll(contentUrls)
        }
        targeting.update()
        // The address is resolved separately only when neither the configuration nor earlier state
        // supplied one.
        if (targeting.ipv4 == null && targeting.ipv6 == null) {
            targeting.resolveIpAddress()
        }

        val statistics = ServiceRegistry.statistics
        // Mode 4 means not configured yet
        if (statistics.mode == 4) {
            // Mode is taken from the configuration only once; test mode sets bit 8, so mode 1
            // becomes 9.
            statistics.mode = remoteConfig.statisticsMode
            if (ServiceRegistry.isTestMode()) {
                statistics.mode = statistics.mode or 8
            }
        }
        val percent = remoteConfig.statisticsPercent
        // Only 0 to 100 is accepted, and sampling is the complement: percent 30 gives samplingRate
        // 0.7, and 100 gives 0.
        if (percent >= 0 && percent < 101) {
            statistics.samplingRate = 1.0f - percent / 100.0f
        }
        statistics.update()

        val geo = ServiceRegistry.geo
        val context = ServiceRegistry.contextService.context
        geo.prepare(context)
        // Country priority: geocoded targeting location (source 1), then the configuration's
        // source value (source 2), then an existing code is kept. Only when no code exists does
        // the SIM ISO, then the network ISO for non-CDMA phones, apply (source 1). Geocoder errors
        // yield null.
        val locationCountry: String? = try {
            val location = CAS.targetingOptions.location
            if (location != null) {
                Geocoder(context)
                    .getFromLocation(location.latitude, location.longitude, 1)
                    ?.getOrNull(0)
                    ?.countryCode
            } else null
        } catch (e: Throwable) {
            null
        }
        if (locationCountry != null) {
            geo.countryCode = locationCountry
            geo.countrySource = 1
        } else {
            val remoteCountry = remoteConfig.source
            if (remoteCountry != null) {
                geo.countryCode = remoteCountry
                geo.countrySource = 2
            } else if (geo.countryCode == null) {
                val simCountry: String? = try {
                    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    if (manager != null) {
                        val simCountryIso = manager.simCountryIso
                        // Only two-letter codes are accepted, and they are upper-cased; a code
                        // from neither source leaves countryCode null and countrySource unchanged.
                        if (simCountryIso != null && simCountryIso.length == 2) {
                            simCountryIso.uppercase(Locale.getDefault())
                        } else if (manager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                            val networkCountryIso = manager.networkCountryIso
                            if (networkCountryIso != null && networkCountryIso.length == 2) {
                                networkCountryIso.uppercase(Locale.getDefault())
                            } else null
                        } else null
                    } else null
                } catch (e: Throwable) {
                    null
                }
                geo.countryCode = simCountry
                if (simCountry != null) {
                    geo.countrySource = 1
                }
            }
        }
        val countryCode = geo.countryCode
        var iso3Country: String? = if (countryCode != null && countryCode.isNotEmpty()) {
            try {
                // Converts the two-letter code to three letters, for example "US" becomes "USA";
                // an unknown code throws and is logged.
                Locale("en", countryCode).isO3Country
            } catch (e: Throwable) {
                InternalLogger.log(
                    "Location service: Convert Country ISO code 2 to 3",
                    ErrorFormatter.format(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                )
                null
            }
        } else null
        // Fallback chain when conversion is unavailable: configuration value, earlier geo value,
        // then the device locale.
        if (iso3Country == null) {
            iso3Country = remoteConfig.countryIso3
            if (iso3Country == null) {
                iso3Country = geo.iso3Country
                if (iso3Country == null) {
                    iso3Country = try {
                        context.resources.configuration.locale?.isO3Country
                    } catch (e: Throwable) {
                        null
                    }
                }
            }
        }
        geo.iso3Country = iso3Country

        val privacy = ServiceRegistry.privacy
        val privacyPolicy = remoteConfig.privacyPolicy
        if (privacyPolicy != null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Server apply privacy policy: $privacyPolicy")
            }
            privacy.privacyPolicy = privacyPolicy
        }
        val privacyFlags = remoteConfig.privacyFlags
        // Bit 1 lets the server set an unset (0) consent status, and bit 2 picks the value: flags
        // 3 give 1, flags 1 give 2. Bits 4 and 8 do the same for do-not-sell: flags 12 give 1,
        // flags 4 give 2.
        if (privacy.consentStatus == 0 && (privacyFlags and 1) == 1) {
            privacy.consentStatus = if ((privacyFlags and 2) == 2) 1 else 2
        }
        if (privacy.doNotSellStatus == 0 && (privacyFlags and 4) == 4) {
            privacy.doNotSellStatus = if ((privacyFlags and 8) != 8) 2 else 1
        }

        // Every successful path through this method ends by completing initialization in run.
        run()
    }

    /**
     * A non-null error is sent to the init request every time, even when the message repeats. Only
     * a new or null message updates lastError, notifies consent with status 11 (when non-null),
     * and posts listener notification.
     */
    fun setInitError(error: AdError?, message: String?) {
        if (error != null) {
            initRequest.onFailure(error)
        }
        if (message != null && lastError == message) return
        lastError = message

        if (message != null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: $message")
            }
            val consent = ServiceRegistry.consent
            consent.notifyStatus(11, consent.flow?.dismissListener)
        }

        if (initListeners == null) return
        CASHandler.main {
            notifyInitListeners(this)
        }
    }

    companion object {
        /**
         * Runs on the main thread. Reported consent status is 11 whenever an error is recorded.
         * Consent is treated as required when status is not 1, the consent flow status is 3 or
         * below, and CCPA or GDPR applies.
         */
        private fun notifyInitListeners(adapter: MainAdAdapter) {
            val listeners = adapter.initListeners ?: return
            val error = adapter.lastError
            val manager: MediationManager = adapter.loadingManager ?: DefaultMediationManager(
                adapter.config.id
            )
            val source = adapter.remoteConfig.source
            val privacy = ServiceRegistry.privacy
            val consent = ServiceRegistry.consent
            val consentRequired = privacy.consentStatus != 1 && consent.status <= 3 &&
                    (privacy.privacyPolicy == "ccpa" || privacy.isAppliesGDPR())
            val status = if (adapter.lastError != null) 11 else consent.status
            val configuration = InitialConfiguration(
                error, manager, source,
                consentRequired, status
            )
            // A throwing listener is logged and does not stop the others from being notified.
            for (listener in listeners) {
                try {
                    listener.onCASInitialized(configuration)
                } catch (e: Throwable) {
                    val message = ErrorFormatter.format(e, StringBuilder(": "))
                    Log.println(Log.ERROR, "CAS.AI", "${adapter.logTag}: Init listener$message")
                }
            }

            if (configuration.error == null) {
                adapter.initListeners = null
            }
        }
    }
}
