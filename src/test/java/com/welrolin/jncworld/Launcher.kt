package com.welrolin.jncworld

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
                putBoolean("need_logout", false)
                putString("token", token)
            }
        }
        val activity = startActivity()
        var shown: String? = null
        runCatching {
            waitUntil(seconds = 8) {
                val text = activity.screenText()
                if (text != shown) println("---- screen ----\n$text")
                shown = text
                false
            }
        }
    }
}
