/*
 * Decides where the app goes after the splash screen and publishes that choice as a single state
 * flow. checkVersion is the entry point. It either performs a pending logout or asks the version
 * repository whether this build is outdated. When no update screen is needed, it hands off to
 * onStart. onStart checks for a stored token and picks either the main screen or login, after
 * keeping the splash visible for a minimum time.
 */
package com.welrolin.jncworld.ui.splash

import androidx.core.content.edit
import com.welrolin.jncworld.BuildConfig
import com.welrolin.jncworld.preferences.Preferences
import com.welrolin.jncworld.repository.UserRepository
import com.welrolin.jncworld.repository.VersionRepository
import com.welrolin.jncworld.ui.base.BaseViewModel
import com.welrolin.jncworld.utils.launchIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SplashViewModel(
    private val userRepository: UserRepository,
    private val versionRepository: VersionRepository,
    private val preferences: Preferences
) : BaseViewModel() {

    /**
     * Each state is a singleton, so observers compare by identity and the same state emitted twice
     * is not redelivered by the StateFlow.
     */
    sealed class SplashUiState {
        object Initializing : SplashUiState()
        object IsNewerVersion : SplashUiState()
        object OpenLogin : SplashUiState()
        object OpenMain : SplashUiState()
    }

    companion object {
        private val TAG = SplashViewModel::class.java.simpleName
        private const val SPLASH_DELAY_TIME_MS = 1600L // 1.6seg
    }

    private val _uiState = MutableStateFlow<SplashUiState>(SplashUiState.Initializing)
    /**
     * Read-only view that starts at Initializing and changes only through emits from checkVersion
     * and onStart.
     */
    val uiState = _uiState.asStateFlow()

    fun checkVersion() {
        launchIO {

            // Exceptions escaping this block, such as from preferences or clear, are swallowed and
            // leave the state at Initializing.
            runCatching {
                // A pending logout clears the user and skips the version check
                if (preferences.getPreference().getBoolean("need_logout", true)) {
                    preferences.getPreference().edit {
                        putBoolean("need_logout", false)
                    }

                    // Only when a notification token is stored is it flagged as needing to be sent
                    // again.
                    preferences.getPreference().getString("notification_token", null)?.let {
                        preferences.getPreference().edit {
                            putBoolean("new_notification_token", true)
                        }
                    }
                    userRepository.clear()
                    onStart()
                } else {
                    // Strips flavour suffixes so the server sees the plain version, e.g.
                    // "1.2.3.dev" becomes "1.2.3".
                    val versionName = BuildConfig.VERSION_NAME.replace(".dev", "").replace(".stage", "")

                    val result = runCatching {
                        versionRepository.version(versionName)
                    }

                    result.onSuccess {
                        // Critical and newer both lead to IsNewerVersion; only a result that is
                        // neither proceeds to onStart.
                        if (it.critical) {
                            _uiState.emit(SplashUiState.IsNewerVersion)
                        } else if (!it.newer) {
                            onStart()
                        } else {
                            _uiState.emit(SplashUiState.IsNewerVersion)
                        }
                    }

                    // A failed version request does not block startup.
                    result.onFailure {
                        onStart()
                    }
                }
            }

        }
    }

    /**
     * Starts its own coroutine, so callers return before navigation is decided.
     */
    private fun onStart() {
        launchIO {
            val timeInit = System.currentTimeMillis()
            val result = runCatching {
                userRepository.getToken() != null
            }

            result.onSuccess {
                val timeEnd = System.currentTimeMillis()
                val timeExec = timeEnd - timeInit
                // Pads the elapsed time up to 1600 ms: a 400 ms token lookup waits 1200 ms more,
                // while a lookup of 1600 ms or longer waits nothing.
                if (timeExec < SPLASH_DELAY_TIME_MS) {
                    delay(SPLASH_DELAY_TIME_MS - timeExec)
                }

                if (it) {
                    _uiState.emit(SplashUiState.OpenMain)
                } else {
                    _uiState.emit(SplashUiState.OpenLogin)
                }
            }

            // A failed token lookup is treated like a missing token.
            result.onFailure {
                val timeEnd = System.currentTimeMillis()
                val timeExec = timeEnd - timeInit
                if (timeExec < SPLASH_DELAY_TIME_MS) {
                    delay(SPLASH_DELAY_TIME_MS - timeExec)
                }
                _uiState.emit(SplashUiState.OpenLogin)
            }

        }
    }
}
