/*
 * Client types with their string values; business is the only one.
 */
package com.welrolin.jncworld.data.enum_

enum class EUserType(val value: String) {
    business("business"),
}
