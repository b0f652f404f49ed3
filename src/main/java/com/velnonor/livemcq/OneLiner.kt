/*
 * Pairs two strings, q and a; defaults on both give the class a no-argument constructor.
 */
package com.velnonor.livemcq

data class OneLiner(
    val q: String = "",
    val a: String = ""
)
