/*
 * One routine entry; RoutineAdapter hides the all-routines button when all_routine_link is empty.
 */
package com.velnonor.livemcq

data class RoutineItem(
    val id: String = "",
    val title: String = "",
    val date: String = "",
    val all_routine_link: String = "",
    val routine_link: String = "",
    val status: String = ""
)
