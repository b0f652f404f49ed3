/*
 * Saved one-liner record; every field defaults to an empty string.
 */
package com.velnonor.livemcq

data class FavoriteOneLiner(
    val id: String = "",
    val examId: String = "",
    val examTitle: String = "",
    val q: String = "",
    val a: String = ""
)
