/*
 * Retrofit endpoints for categories: the list for the marketplace's category row, and every
 * category together with the sizes in one response.
 */
package com.welrolin.jncworld.repository

import com.welrolin.jncworld.data.model.Category
import com.welrolin.jncworld.data.model.Size
import retrofit2.http.GET

/** The API's categories; JncWorldApp has Retrofit create it. */
interface CategoryRepository {
    /** The categories shown in the marketplace's category row. */
    @GET("categories")
    suspend fun getCategories(): List<Category>

    @GET("categories/all")
    suspend fun getAllCategories(): AllCategoriesResponse
}

data class AllCategoriesResponse(val categories: ArrayList<Category>, val sizes: ArrayList<Size>)
