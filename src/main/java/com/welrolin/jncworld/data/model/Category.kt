/*
 * A category as Gson reads it; subCategories holds the next level down, and nullable fields may be
 * absent.
 */
package com.welrolin.jncworld.data.model

data class Category(
    val id: Int,
    val parentId: Int?,
    val image: Image?,
    val name: String,
    val type: String,
    val minPrice: Double,
    val maxPrice: Double,
    val availableSizes: ArrayList<Int>?,
    val subCategories: ArrayList<Category>?,
)
