/*
 * Holds one exam's fields as plain values; every parameter has a default, so an Exam can be built
 * with no arguments.
 */
package com.velnonor.livemcq

/**
 * Only nodeName is a var, so it alone can be reassigned after construction.
 */
data class Exam(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val date: String = "",
    val status: String = "",
    val participants: Int = 0,
    val totalQuestions: Int = 0,
    val timeLimit: Int = 30,
    val maxAttempts: Int = 0,
    val pdfUrl: String = "",
    val pdfUrls: List<String> = emptyList(),
    val imageUrls: List<String> = emptyList(),
    val coverUrl: String = "",
    val coverUrls: List<String> = emptyList(),
    val negativeMark: Double = 0.0,
    var nodeName: String = "exams",

    val contentType: String = "mcq",
    val articleContent: String = "",
    val oneLiners: List<OneLiner> = emptyList(),
    val syllabus: String = ""
)
