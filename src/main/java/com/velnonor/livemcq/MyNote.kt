/*
 * A note's id, title, body text and Long timestamp, all with defaults.
 */
package com.velnonor.livemcq

data class MyNote(
    var noteId: String = "",
    var title: String = "",
    var content: String = "",
    var timestamp: Long = 0L
)
