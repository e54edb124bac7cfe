/*
 * The three levels of the category tree; each value equals its constant's name.
 */
package com.welrolin.jncworld.data.enum_

enum class ECategoryType(val value: String) {
    category("category"),
    subCategory("subCategory"),
    subSubCategory("subSubCategory"),
}
