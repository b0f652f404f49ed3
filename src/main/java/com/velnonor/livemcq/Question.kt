/*
 * Holds one four-option question, its correct and selected answers and a favorite flag;
 * all-default properties give a no-argument constructor.
 */
package com.velnonor.livemcq

import java.io.Serializable

data class Question(
    val id: String = "",
    val question: String = "",
    val optionA: String = "",
    val optionB: String = "",
    val optionC: String = "",
    val optionD: String = "",
    val correctAnswer: String = "",
    var selectedAnswer: String = "",
    val explanation: String = "",
    var isFavorite: Boolean = false
) : Serializable
