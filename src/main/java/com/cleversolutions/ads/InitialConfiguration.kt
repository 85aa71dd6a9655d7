package com.cleversolutions.ads

data class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val source: String?,
    val consentRequired: Boolean,
    val status: Int
)

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

interface MediationManager
