/*
 * Pairs a banner image URL with an exam id and a node name.
 */
package com.velnonor.livemcq

data class Banner(
    val imageUrl: String = "",
    val examId: String = "",
    val nodeName: String = "exams"
)
