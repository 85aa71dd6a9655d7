package com.velvovik.internal.services

import kotlin.random.Random

class StatisticsService {

    @JvmField
    var mode = 4

    @JvmField
    var samplingRate = 0f

    // Whether this session reports statistics; drawn once.
    var isReporting: Boolean? = null
        private set

    fun update() {
        if (isReporting == null) {
            isReporting = mode != 0 && Random.nextFloat() >= samplingRate
        }
    }
}
