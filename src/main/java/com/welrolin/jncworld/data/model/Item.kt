/*
 * An item; bookmarked stays null when a response leaves it out.
 */
package com.welrolin.jncworld.data.model

data class Item(
    val id: Int,
    val description: String,
    val price: Double,
    val bookmarked: Boolean?,
)
