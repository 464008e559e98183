/*
 * Lists note categories, each with a fixed numeric id from 1 to 7.
 */
package com.galvedex.amnote

enum class CATEGORY_TYPE(val id: Long) {
    FAVORITES(1),
    PERSONAL(2),
    NOTES(3),
    TODO(4),
    DRAFTS(5),
    NEWS(6),
    HISTORY(7)
}
