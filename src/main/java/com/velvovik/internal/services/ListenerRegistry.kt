package com.velvovik.internal.services

class ListenerRegistry {

    private val listeners = ArrayList<Any>()

    fun register(listener: Any) {
        if (listener !in listeners) listeners.add(listener)
    }
}
