/*
 * Launches the whole app to test the splash: the route it ends on, the version request it sends, a
 * pending logout, and how long it stays. @Before restores the data file, but changes made within a
 * test carry over between its launches.
 */
package com.welrolin.jncworld

import androidx.lifecycle.ViewModelProvider
import com.welrolin.jncworld.ui.MainActivity
import com.welrolin.jncworld.ui.splash.SplashViewModel
import com.welrolin.jncworld.ui.splash.SplashViewModel.SplashUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ApiStub

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var stub: ApiStub

    @Before
    fun setUp() {
        stub = TestApi.start()
    }

    /** Starts the app and waits for the splash to end; returns the screen and how long it took. */
    private fun launch(): Triple<MainActivity, SplashUiState, Long> {
        val start = System.currentTimeMillis()
        val activity = startActivity()
        val splash = ViewModelProvider(activity)[SplashViewModel::class.java]
        // Any state other than Initializing means the splash has decided.
        waitUntil { splash.uiState.value != SplashUiState.Initializing }
        return Triple(activity, splash.uiState.value, System.currentTimeMillis() - start)
    }

    @Test
    fun versionCheck() {
        editPreferences { putBoolean("need_logout", false) }
        assertEquals(SplashUiState.OpenLogin, launch().second)
        assertTrue("/version?name=${BuildConfig.VERSION_NAME}" in stub.requests)

        // 1.0.10 is later than 1.0.6 when compared number by number. Nothing loads on this route,
        // so the screen holds only the message.
        stub.data.versions += "1.0.10"
        val (activity, state) = launch()
        assertEquals(SplashUiState.IsNewerVersion, state)
        assertEquals(activity.getString(R.string.newer_version), activity.screenText())

        stub.reset()
        // 1.0.7 is above the app's 1.0.6, so this version is unsupported, which also ends in
        // IsNewerVersion.
        stub.data.minSupportedVersion = "1.0.7"
        assertEquals(SplashUiState.IsNewerVersion, launch().second)

        // With the server down, the failed check still leads to login.
        TestApi.stop()
        assertEquals(SplashUiState.OpenLogin, launch().second)
    }

    @Test
    fun pendingLogout() {
        // need_logout is absent here, which the test expects to be handled as a pending logout.
        // The token is removed, need_logout becomes false, the notification token is flagged as
        // new, and no version request is made.
        editPreferences {
            putString("notification_token", "n-1")
            putString("token", "token-anna")
        }
        assertEquals(SplashUiState.OpenLogin, launch().second)
        val preferences = app.preferences.getPreference()
        assertFalse(preferences.getBoolean("need_logout", true))
        assertTrue(preferences.getBoolean("new_notification_token", false))
        assertNull(preferences.getString("token", null))
        assertTrue(stub.requests.none { it.startsWith("/version") })

        editPreferences { clear() }
        assertEquals(SplashUiState.OpenLogin, launch().second)
        // With no notification token stored, the flag is not written.
        assertFalse(preferences.contains("new_notification_token"))
    }

    @Test
    fun routing() {
        editPreferences {
            putBoolean("need_logout", false)
            putString("token", "token-anna")
        }
        val (_, signedIn, signedInTime) = launch()
        assertEquals(SplashUiState.OpenMain, signedIn)
        editPreferences { remove("token") }
        val (_, guest, guestTime) = launch()
        assertEquals(SplashUiState.OpenLogin, guest)
        // Either route keeps the splash up for at least 1.6 seconds, counted from the start of the
        // launch.
        assertTrue(signedInTime >= 1600 && guestTime >= 1600)
    }
}
