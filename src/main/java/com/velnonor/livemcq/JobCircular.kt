/*
 * Holds one job circular as read from the database.
 */
package com.velnonor.livemcq

data class JobCircular(
    val id: String? = null,
    val title: String? = null,
    val link: String? = null,
    val timestamp: Long? = null
)
