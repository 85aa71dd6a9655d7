package com.velvovik.internal.mediation

object NetworkIndex {

    fun getName(network: Int) = when (network) {
        0 -> "AdMob"
        5 -> "MAX"
        14 -> "IronSource"
        else -> network.toString()
    }
}
