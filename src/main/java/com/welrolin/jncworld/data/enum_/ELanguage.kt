/*
 * The languages listed by name; en is the only one.
 */
package com.welrolin.jncworld.data.enum_

enum class ELanguage {
    en,
}
