/*
 * Coroutine launchers bound to a ViewModel's scope, so their jobs are cancelled when it is
 * cleared, and a string lookup in a chosen language.
 */
package com.welrolin.jncworld.utils

import android.content.res.Configuration
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrolin.jncworld.JncWorldApp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun ViewModel.launchIO(block: suspend CoroutineScope.() -> Unit): Job =
    viewModelScope.launch(Dispatchers.IO, block = block)

fun ViewModel.launchUI(block: suspend CoroutineScope.() -> Unit): Job =
    viewModelScope.launch(Dispatchers.Main, block = block)

/** The string resId in the language languageName (such as "en"), whatever the device's locale. */
fun getLocaleStringResource(resId: Int, languageName: String): String {
    // This needs JncWorldApp.onCreate to have run, because instance is lateinit.
    val context = JncWorldApp.instance
    // The configuration is a copy, so the app's own locale stays unchanged.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale(languageName))
    return context.createConfigurationContext(configuration).getString(resId)
}
