/*
 * The user that GET user returns, with its client type.
 */
package com.welrolin.jncworld.data.model

data class User(val id: Int, val clientType: String)
