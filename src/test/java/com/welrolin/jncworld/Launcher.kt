/*
 * A manual run rather than a check: it only prints, so it passes unless something throws. The main
 * looper is idled every 10 ms so that work posted to the main thread runs. A screen is printed
 * only when its text differs from the one printed last.
 */
package com.welrolin.jncworld

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric against the API stand-in and prints what the screen shows as it
 * changes, for about 8 seconds (README). -Djncworld.token=token-anna starts it signed in as that user.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        TestApi.start()
        System.getProperty("jncworld.token")?.let { token ->
            editPreferences {
                // need_logout false keeps the splash from logging out and dropping this token.
                putBoolean("need_logout", false)
                putString("token", token)
            }
        }
        val activity = startActivity()
        var shown = ""
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val text = activity.screenText()
            if (text != shown) println("---- screen ----\n$text")
            shown = text
            Thread.sleep(10)
        }
    }
}
