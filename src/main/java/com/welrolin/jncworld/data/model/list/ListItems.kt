/*
 * Row types for the marketplace list; the field-less classes are told apart only by their type, as
 * MainActivity and the tests do.
 */
package com.welrolin.jncworld.data.model.list

/** The rows of the marketplace list, and their placeholders while it loads. */
class CategoriesItem(val categories: ArrayList<Any>)

class NewItemsItem(val items: ArrayList<Any>)

data class MarketplaceTitleItem(val text: String)

class Empty

class Progress

class GhostCategoriesItem

class GhostNewItemsItem

class GhostItem
