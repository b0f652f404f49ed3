/*
 * Holds one leaderboard entry; every field has a default, so it can be built with no arguments.
 */
package com.velnonor.livemcq

data class LeaderboardUser(
    val id: String = "",
    val name: String = "",
    val photoUrl: String = "",
    val totalScore: Double = 0.0,
    val isPremium: Boolean = false,
)
