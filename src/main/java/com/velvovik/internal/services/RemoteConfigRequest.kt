package com.velvovik.internal.services

import android.app.Application
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfig
import com.velvovik.internal.mediation.RemoteConfigLoader
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class RemoteConfigRequest(private val application: Application, private val adapter: MainAdAdapter) {

    private val body = JSONObject()

    fun build() {
        body.put("casId", adapter.casId).put("sdk", adapter.getSDKVersion())
    }

    fun build(application: Application) {
        build()
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        body.put("package", application.packageName).put("version", info.versionName)
    }

    fun send() {
        val url = URL(ServiceRegistry.getParameter("ConfigServerURL")!!)
        Thread {
            var data: RemoteConfig? = null
            var error: String? = null
            try {
                if (ServiceRegistry.connectivity.isConnected()) {
                    val (status, text) = post(url)
                    when (status) {
                        200 -> {
                            data = RemoteConfigLoader.parse(JSONObject(text))
                            RemoteConfigLoader.save(application, InternalUtils.normalizeCasId(adapter.casId), text)
                        }
                        404 -> error = "Not registered ID"
                        else -> error = "Server error"
                    }
                } else error = "Bad internet"
            } catch (e: IOException) {
                error = "Connection failed"
            }
            CASHandler.main { adapter.applyRemoteConfig(data, error) }
        }.start()
    }

    private fun post(url: URL): Pair<Int, String> {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        val text = if (status == 200) connection.inputStream.bufferedReader().use { it.readText() } else ""
        connection.disconnect()
        return status to text
    }
}
