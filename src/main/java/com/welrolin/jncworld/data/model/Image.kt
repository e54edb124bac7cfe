/*
 * An image known by id, with the url to load it from.
 */
package com.welrolin.jncworld.data.model

data class Image(val id: Int, val url: String)
