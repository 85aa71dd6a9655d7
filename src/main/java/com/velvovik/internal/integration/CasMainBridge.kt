package com.velvovik.internal.integration

import android.content.Intent
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.impl.LoadingManager
import com.velvovik.internal.services.ServiceRegistry

class CasMainBridge(private val manager: LoadingManager) : Runnable {

    @JvmField
    val testSuite = InternalUtils.findClass("com.velvovik.testsuite.TestSuiteActivity")

    override fun run() {
        val context = ServiceRegistry.contextService.context
        val intent = Intent(context, testSuite ?: return)
            .putExtra("casId", manager.adapter.casId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
