/*
 * A notification record whose fields are all nullable and default to null, targetUid included.
 */
package com.velnonor.livemcq

data class Notification(
    val id: String? = null,
    val title: String? = null,
    val message: String? = null,
    val timestamp: Long? = null,
    val image: String? = null,
    val targetUid: String? = null
)
