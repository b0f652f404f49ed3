/*
 * Saved article record; every field defaults to an empty string.
 */
package com.velnonor.livemcq

data class FavoriteArticle(
    val id: String = "",
    val title: String = "",
    val content: String = ""
)
