package com.velvovik.internal

import org.json.JSONObject

object InternalUtils {

    fun normalizeCasId(casId: String) = casId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun toParams(json: JSONObject): Map<String, String> =
        json.keys().asSequence().associateWith { json.get(it).toString() }

    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    }
}
