package com.velvovik.internal.impl

import com.cleversolutions.ads.MediationManager

class DefaultMediationManager(val managerId: String) : MediationManager
