/*
 * Reads and clears the token kept under the key token; a stored token alone counts as signed in,
 * and the API is not asked.
 */
package com.welrolin.jncworld.repository

import androidx.core.content.edit
import com.welrolin.jncworld.data.model.User
import com.welrolin.jncworld.preferences.Preferences
import retrofit2.http.GET

/** The signed-in user: the token in the app's preferences, which JncWorldApp sends with every request. */
class UserRepository(private val preferences: Preferences, private val api: Api) {

    interface Api {
        @GET("user")
        suspend fun getUser(): User
    }

    fun getToken(): String? = preferences.getPreference().getString("token", null)

    fun isUserLoggedIn(): Boolean = getToken() != null

    suspend fun getUser(): User = api.getUser()

    fun clear() {
        // core-ktx's edit applies asynchronously by default, but later reads in this process
        // already see the removal.
        preferences.getPreference().edit { remove("token") }
    }
}
