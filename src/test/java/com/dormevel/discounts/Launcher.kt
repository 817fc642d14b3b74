package com.dormevel.discounts

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start where Robolectric is its host (`mvn -B test -Dtest=Launcher`): starts the
 * stand-in server, points the app at it, launches MainActivity as Android launches it and prints
 * the texts the current screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        TestApp.reset()
        val activity = TestApp.launch()
        Thread.sleep(1_000)
        TestApp.idle()
        println("${TestApp.currentScreen().javaClass.simpleName}: ${TestApp.screenTexts(activity)}")
    }
}
