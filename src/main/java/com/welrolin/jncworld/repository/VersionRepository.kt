/*
 * One call: sends a version name as the name query and learns whether it is unsupported or
 * outdated.
 */
package com.welrolin.jncworld.repository

import retrofit2.http.GET
import retrofit2.http.Query

/** The API's version check; JncWorldApp has Retrofit create it. */
interface VersionRepository {
    @GET("version")
    suspend fun version(@Query("name") name: String): VersionResponse
}

/** critical: the version asked is no longer supported; newer: a later version exists. */
data class VersionResponse(val critical: Boolean, val newer: Boolean)
