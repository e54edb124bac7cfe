/*
 * A size, tied to a category through the nullable categoryId.
 */
package com.welrolin.jncworld.data.model

data class Size(val id: Int, val categoryId: Int?, val name: String, val position: Int)
