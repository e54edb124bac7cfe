/*
 * Shared test helpers: one ApiStub server per JVM for the app to talk to, access to the app and
 * its preferences, and a wait loop that drives Robolectric's main looper.
 */
package com.welrolin.jncworld

import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView
import androidx.core.content.edit
import com.welrolin.jncworld.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

/** The API stand-in: started once on a free port, where the app is pointed, and reset to its data file. */
object TestApi {
    private var running: ApiStub? = null

    fun start(): ApiStub {
        // Only a newly started server sets jncworld.api.url, which JncWorldApp reads when it first
        // builds Retrofit. After stop, the next start opens a new free port and sets the property
        // again.
        val stub = running ?: ApiStub().start().also { System.setProperty("jncworld.api.url", it.url) }
        running = stub
        stub.reset()
        return stub
    }

    fun stop() {
        running?.stop()
        running = null
    }
}

val app get() = RuntimeEnvironment.getApplication() as JncWorldApp

/**
 * commit = true writes synchronously, so the splash sees the values as soon as it launches.
 */
fun editPreferences(action: SharedPreferences.Editor.() -> Unit) = app.preferences.getPreference().edit(commit = true, action)

/** Runs the main looper until condition holds, failing after the given seconds. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    // The condition is tested before each idle, so a wait that already holds returns at once, and
    // check throws IllegalStateException on timeout.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.screenText() = findViewById<TextView>(android.R.id.text1)!!.text.toString()
