package com.velnonor.livemcq

/**
 * An icon starting with http is loaded as a URL, otherwise as a drawable name.
 */
data class StudyGridModel(
    val name: String,
    val icon: String // drawable name or image URL
)
