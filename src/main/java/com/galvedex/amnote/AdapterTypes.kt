/*
 * Defines two constants, CATEGORY and NOTE.
 */
package com.galvedex.amnote

enum class AdapterTypes {
    CATEGORY, NOTE
}
