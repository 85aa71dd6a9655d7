// Stand-in for the test suite module's screen, which CasMainBridge opens by class name.
package com.velvovik.testsuite

import android.app.Activity

class TestSuiteActivity : Activity()
