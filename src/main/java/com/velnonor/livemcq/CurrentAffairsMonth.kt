/*
 * One month entry; defaults on all fields allow a no-argument constructor.
 */
package com.velnonor.livemcq

data class CurrentAffairsMonth(
    val id: String = "",
    val name: String = "",
    val shortMonth: String = "",
    val subtitle: String = "",
    val qCount: Int = 0
)
