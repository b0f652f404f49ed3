/*
 * One merit-list row, built and sorted by score in MeritListActivity.
 */
package com.velnonor.livemcq

data class MeritModel(
    var key: String = "",
    var name: String = "",
    var correct: Int = 0,
    var wrong: Int = 0,
    var score: Double = 0.0
)
