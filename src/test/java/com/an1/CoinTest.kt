package com.an1

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoinTest {

    @Test
    fun mdWritesTheCoinBalanceIntoTheGamePreferences() {
        val app = RuntimeEnvironment.getApplication()
        ppp.md(app)
        assertEquals(134217779, app.getSharedPreferences("com.dradanix.RacinginCar2020", 0).getInt("Coins", 0))
    }
}
