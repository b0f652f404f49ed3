/*
 * Turns a DataSnapshot's raw value into a fixed Kotlin type. Each function returns the caller's
 * default instead of throwing when the value is null, is of an unhandled type, or cannot be
 * parsed. The default can be chosen per call.
 */
package com.velnonor.livemcq

import com.google.firebase.database.DataSnapshot

// --- DATA SNAPSHOT EXTENSIONS FOR SAFE PARSING ---
//DataSnapshot.getValue() ক্র্যাশ রোধ করতে Long, Double বা Int এর সাথে মিল না খুঁজে পেলে ০ (শূন্য) রিটার্ন করবে
fun DataSnapshot.getSafeInt(default: Int = 0): Int {
    return try {
        val v = this.value
        // Realtime Database numbers usually arrive as Long or Double. A Double such as 3.9 is
        // truncated to 3, a String "12" parses to 12, and "12a" gives the default.
        when (v) {
            is Long -> v.toInt()
            is Int -> v
            is Double -> v.toInt()
            is String -> v.toIntOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

fun DataSnapshot.getSafeLong(default: Long = 0L): Long {
    return try {
        val v = this.value
        when (v) {
            is Long -> v
            is Int -> v.toLong()
            is Double -> v.toLong()
            is String -> v.toLongOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

fun DataSnapshot.getSafeDouble(default: Double = 0.0): Double {
    return try {
        val v = this.value
        when (v) {
            is Double -> v
            is Float -> v.toDouble()
            is Long -> v.toDouble()
            is Int -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: default
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}

fun DataSnapshot.getSafeString(default: String = ""): String {
    return try {
        // Any non-null value is stringified, so the number 5 becomes "5" rather than the default.
        this.value?.toString() ?: default
    } catch (e: Exception) {
        default
    }
}

fun DataSnapshot.getSafeBoolean(default: Boolean = false): Boolean {
    return try {
        val v = this.value
        // The text "true" in any letter case gives true and all other text gives false, not the
        // default. Numbers count as true when they are nonzero.
        when (v) {
            is Boolean -> v
            is String -> v.toBoolean()
            is Long -> v != 0L
            is Int -> v != 0
            else -> default
        }
    } catch (e: Exception) {
        default
    }
}
