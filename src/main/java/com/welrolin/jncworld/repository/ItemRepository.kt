/*
 * Retrofit endpoints for items: the newest items, filtered and sorted pages, and adding or
 * removing a bookmark by item id. Each call decodes the body into the types here, and a non-2xx
 * status makes the suspend call throw HttpException.
 */
package com.welrolin.jncworld.repository

import com.welrolin.jncworld.data.model.Item
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The API's items; JncWorldApp has Retrofit create it. A null parameter is left out of the request. */
interface ItemRepository {
    @GET("items/new")
    suspend fun getNewItems(): List<Item>

    /** Id lists are comma separated, such as "12,15". */
    @GET("items")
    suspend fun getItems(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("categoryIds") categoryIds: String?,
        @Query("description") description: String?,
        @Query("postCode") postCode: String?,
        @Query("subCategoryIds") subCategoryIds: String?,
        @Query("subSubCategoryIds") subSubCategoryIds: String?,
        @Query("sizeId") sizeId: Int?,
        @Query("conditionId") conditionId: Int?,
        @Query("minPrice") minPrice: Double?,
        @Query("maxPrice") maxPrice: Double?,
        @Query("justFollowedUser") justFollowedUser: Boolean?,
        @Query("sortBy") sortBy: String?,
        @Query("sortDir") sortDir: String?,
    ): ItemsPage

    /**
     * POST adds and DELETE removes the signed-in user's bookmark; the Item returned carries the
     * bookmarked flag after the change. The token reaches the server only through JncWorldApp's
     * interceptor.
     */
    @POST("items/{id}/bookmark")
    suspend fun bookmark(@Path("id") itemId: Int): Item

    @DELETE("items/{id}/bookmark")
    suspend fun removeBookmark(@Path("id") itemId: Int): Item
}

/** One page of items; pageIndex counts from 0, numberOfPages and totalElements are the whole match's. */
data class ItemsPage(
    val content: List<Item>,
    val pageIndex: Int,
    val numberOfPages: Int,
    val totalElements: Int,
)
