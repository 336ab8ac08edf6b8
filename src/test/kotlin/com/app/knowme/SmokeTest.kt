package com.app.knowme

import com.app.knowme.activities.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("TITLE " + a.title)
    }
}
