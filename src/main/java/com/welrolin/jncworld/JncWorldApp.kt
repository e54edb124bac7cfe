/*
 * Holds one Retrofit client and the repositories built from it, each made on first access and then
 * reused. Every request passes through an interceptor that adds the stored token as a bearer
 * header. The base URL comes from the jncworld.api.url system property, or BuildConfig.API_URL
 * when the property is unset, and it is read only once, when Retrofit is first built.
 */
package com.welrolin.jncworld

import android.app.Application
import com.welrolin.jncworld.preferences.Preferences
import com.welrolin.jncworld.repository.CategoryRepository
import com.welrolin.jncworld.repository.ItemRepository
import com.welrolin.jncworld.repository.UserRepository
import com.welrolin.jncworld.repository.VersionRepository
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Creates the app's preferences and repositories once, when they are first needed. */
class JncWorldApp : Application() {

    companion object {
        lateinit var instance: JncWorldApp
            private set
    }

    val preferences by lazy { Preferences(this) }

    private val retrofit: Retrofit by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The interceptor reads userRepository only while a request runs, so the lazy
            // userRepository, which itself needs retrofit, does not recurse during setup. With no
            // token the request goes out without the header.
            userRepository.getToken()?.let { token -> request.header("Authorization", "Bearer $token") }
            chain.proceed(request.build())
        }.build()
        Retrofit.Builder()
            .baseUrl(System.getProperty("jncworld.api.url", BuildConfig.API_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val userRepository: UserRepository by lazy { UserRepository(preferences, retrofit.create(UserRepository.Api::class.java)) }
    val versionRepository: VersionRepository by lazy { retrofit.create(VersionRepository::class.java) }
    val categoryRepository: CategoryRepository by lazy { retrofit.create(CategoryRepository::class.java) }
    val itemRepository: ItemRepository by lazy { retrofit.create(ItemRepository::class.java) }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading JncWorldApp.instance before this line, as
        // getLocaleStringResource does, throws.
        instance = this
    }
}
