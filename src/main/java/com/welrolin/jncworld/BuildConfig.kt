/*
 * Build constants: VERSION_NAME is the name the splash's version check sends, and API_URL is the
 * default Retrofit base URL.
 */
package com.welrolin.jncworld

/** The build settings that Android's Gradle plugin would generate; this Maven build is the dev flavor. */
object BuildConfig {
    const val FLAVOR = "dev"
    const val VERSION_NAME = "1.0.6"

    /** The JNC World API's address; a run or a test points the app elsewhere with -Djncworld.api.url=... */
    const val API_URL = "http://127.0.0.1:8080/"
}
